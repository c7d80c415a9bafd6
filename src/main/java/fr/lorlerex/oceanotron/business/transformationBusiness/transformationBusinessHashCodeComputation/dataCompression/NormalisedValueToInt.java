/*
 * Turns a value expected in [0, 1] into an integer slice number between 0 and the slice count.
 * Values outside that range are clamped and a warning is logged. Rounding is half up: with 10
 * slices, 0.46 becomes 4.6, which is coded as 5.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.dataCompression;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NormalisedValueToInt{
	
	protected static Log logger = LogFactory.getLog(NormalisedValueToInt.class);

	protected double m_nb_slices;
	protected long m_result;
	protected long m_max;
	
	/**
	 * An int argument selects this constructor; a double argument selects the next one, where the
	 * maximum is the truncated value.
	 */
	public NormalisedValueToInt(int nb_slices)
	{
		m_nb_slices = nb_slices;
		m_max = nb_slices;
	}
	
	public NormalisedValueToInt(double max)
	{
		m_nb_slices = max;
		m_max = (long)max;
	}
	
	public void compute(double v)
	{
		if (v < 0.0){
			v=0.0;
			logger.warn("NormalisedValueToInt : the value is <0, is it normal??");
		}	
		if (v > 1.0) {
			v=1.0;
			logger.warn("NormalisedValueToInt : the value is >1, is it normal??");
		}	
		m_result =  round_int(v*m_nb_slices);
	}
	
	public long coded_value()
	{
		return m_result;
	}
	
	public long max_value()
	{
		return m_max;
	}
	
	/**
	 * Casting truncates toward zero, so this rounds half up only for non-negative input, which
	 * compute guarantees.
	 */
	public int round_int(double x){
		int i = (int)x;
		if (x - i >= 0.5)
			return i+1;
		else
			return i;
	}
}
