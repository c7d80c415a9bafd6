/*
 * Converts projected x and y coordinates and depth into integer grid indices, and x and y back
 * again, using a grid whose extents are set once at construction. The x and y extents come from
 * the Data_analyser projection of the full longitude and latitude span, and depth is capped at
 * 20000. Cell counts are each extent divided by its accuracy and truncated. Example: depth
 * accuracy 10 gives 2000 depth cells, so a depth of 123.4 maps to index 12.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.dataCompression;

import fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.Data_analyser;

public class PosToIndex{
	
	protected double m_xmax;
	protected double m_ymax;
	protected double m_zmax;

	protected int m_nb_pts_x;
	protected int m_nb_pts_y;
	protected int m_nb_pts_z;
	
	public PosToIndex(double accuracy)
	{
		init(accuracy, accuracy, accuracy);
	}
	
	public PosToIndex(double accx, double accy, double accz)
	{
		init(accx, accy, accz);
	}
	
	private void init(double accx, double accy, double accz){
		// If either projection call throws, the exception is dropped and the affected extent keeps
		// its default of zero.
		try{
			m_xmax = Data_analyser.x_from_lon(360,90);
			m_ymax = Data_analyser.y_from_lat(180);			
		}catch(Exception e){
			;
		}
		m_zmax = 20000;
		m_nb_pts_x = (int)(m_xmax / accx);
		m_nb_pts_y = (int)(m_ymax / accy);
		m_nb_pts_z = (int)(m_zmax / accz);
	}

	public int i_from_x(double x) throws Exception
	{
		// The cell index is scaled proportionally and truncated toward zero; x_from_i returns the
		// lower edge of cell i.
		return (int)((x*m_nb_pts_x)/(m_xmax));
	}

	public double x_from_i(int i)
	{
		return ((i*m_xmax)/m_nb_pts_x);
	}

	public int j_from_y(double y) throws Exception
	{
		return (int)((y*m_nb_pts_y)/(m_ymax));
	}
	
	public double y_from_j(int j)
	{
		return ((j*m_ymax)/m_nb_pts_y);
	}

	public int k_from_depth(double z)
	{
		// A missing depth, given as NaN, is treated as the surface and maps to index 0.
		if (Double.isNaN(z))
			z=0;
		return (int)((z*m_nb_pts_z)/(m_zmax));
	}
	
	public int get_nb_x()
	{
		return m_nb_pts_x;
	}
	
	public int get_nb_y()
	{
		return m_nb_pts_y;
	}
	
	public int get_nb_z()
	{
		return m_nb_pts_z;
	}
	
}
