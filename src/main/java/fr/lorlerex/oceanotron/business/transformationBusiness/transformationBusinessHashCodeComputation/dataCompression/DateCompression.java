/*
 * Maps a UTC Joda date-time to a count of fixed-size time steps elapsed since a chosen origin, so
 * dates can be stored as small integers. The constructor fixes the origin, the step length in
 * milliseconds and the largest code; each compute call overwrites the single stored code, which
 * coded_value then returns. Callers therefore read coded_value after each compute and before the
 * next one.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.dataCompression;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

public class DateCompression{
	
	private long m_coded_date;
	private String m_default_time_zone = "UTC";//operation will not be exactly reversible if the input datetime is not UTC because of possible  changes of time (summer to winter and winter to summer)
	private long m_ori;
	private long m_maxi;
	private long m_ms_accuracy;
	private double m_max;
	
	private static Log logger = LogFactory.getLog(DateCompression.class);
	
	public DateCompression(org.joda.time.DateTime ori, org.joda.time.DateTime max, long milliseconds_accuracy) throws Exception
	{
		if (!ori.getZone().equals(DateTimeZone.forID(m_default_time_zone))){
			throw new Exception("The date time zone of origin is not " + m_default_time_zone + " but " + ori.getZone().getID().toString());
		}
		if (!max.getZone().equals(DateTimeZone.forID(m_default_time_zone))){
			throw new Exception("The date time zone of max is not " + m_default_time_zone + "but " + max.getZone().getID().toString());
		}
		m_ori = ori.getMillis();
		m_maxi = max.getMillis();
		m_ms_accuracy = milliseconds_accuracy;
		// The division is on longs, so the step count is truncated before being widened to double:
		// an origin-to-max span of 2500 ms with 1000 ms steps gives 2.
		m_max = (m_maxi - m_ori)/m_ms_accuracy;
	}
	
	public void compute(org.joda.time.DateTime date) throws Exception
	{
		if (!date.getZone().equals(DateTimeZone.forID(m_default_time_zone))){
			logger.warn("DateCompression.compute() : the time zone of date to compress is not UTC. but " + date.getZone().getID().toString() + ". An offcet is added");
			// The instant is kept and only its zone is changed to UTC, so the millisecond value
			// passed on stays the same.
			date = date.withZone(DateTimeZone.forID(m_default_time_zone));
		}
		compute(date.getMillis());
	}
	
	public void compute(long date) throws Exception
	{
		long millis = date - m_ori;
		if (millis < 0){
			throw new Exception("Date is before the origin : not supported because always give a 64 bits length results");
		}
		// Truncating division: with 1000 ms steps, a date 90500 ms after the origin is coded as
		// 90.
		m_coded_date =  millis/m_ms_accuracy;
	}
	
	public long coded_value()
	{
		return m_coded_date;
	}
	
	public long max_value()
	{
		return (long)m_max;
	}
}
