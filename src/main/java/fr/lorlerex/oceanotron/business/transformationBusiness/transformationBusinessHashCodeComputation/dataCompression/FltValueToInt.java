/*
 * Quantises a double within a fixed range into an integer step index, clamping any value outside
 * the range. Example: min 0, max 10, accuracy 0.5 gives a maximum code of 21, and 3.3 becomes 6.6,
 * rounded to 7.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.dataCompression;

public class FltValueToInt{

	protected double m_xmin;
	protected double m_xmax;
	protected double m_acc;
	protected long m_code_max;
	protected long m_result;
	
	public FltValueToInt(double min, double max, double acc)
	{
		m_xmin = min;
		m_xmax = max;
		m_acc = acc;
		m_code_max = (long)((max - min)/acc) + 1;
	}
	
	public void compute(double x)
	{
		if (x > m_xmax){
			x = m_xmax;
		}
			
		if (x < m_xmin){
			x = m_xmin;
		}
		// After clamping, the quotient is never negative, so round_long's truncate-then-bump
		// rounds half up.
		m_result = round_long((x - m_xmin)/m_acc);
	}
	
	public long coded_value()
	{
		return m_result;
	}
	
	public long max_value()
	{
		return m_code_max;
	}
	
	public long round_long(double x){
		long i = (long)x;
		if (x - i >= 0.5)
			return i+1;
		else
			return i;
	}
}
