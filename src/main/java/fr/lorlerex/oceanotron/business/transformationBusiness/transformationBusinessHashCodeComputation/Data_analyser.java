package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

/**
 * This class analyses CSML data to generate a kind of "hashcode". The goal of this class is to tag CSML datasets so that we
 * can compare two or more datasets of the same structure. This comparison is based on the "hashcode generated
 * from the CSML data values.
 * 
 */


public class Data_analyser
{
	/**
	 * When true, every method logs its intermediate values through logger at info level. It is off
	 * by default and no method here changes it.
	 */
	protected boolean	m_debug_on	= false;
    protected static Log logger = LogFactory.getLog(Data_analyser.class);
	
    /**
     * The mean radius scales x and great-circle distances, while the polar radius below scales y.
     * So x and y do not share one radius.
     */
    protected static final double rayon_moyen = 6371000.0; // rayon de la terre
    protected static final double rayon_polaire = 6356752.0; //rayon de la terre aux pole

    
	/**
	 * Here we select a suitable set of points from a serie of @x. This tool is used
	 * to keep computations linear in @x size when generating a hashcode. 
	 * The points are selected between the min and max specified (min & max)
	 * To do so we find interval of the serie, not just one point, as the first point before the minimal value 
	 * for a given interval and the first point after the max value of this interval.
	 * 
	 * @PostCondition : the result (of compute pts) is a mandatory parameter for several functions
	 * 
	 * @param x : Serie of values
	 * @param min : Minimal value for the serie analysis
	 * @param max : Maximal value for the serie analysis
	 * @param nb_pts : Number of points selected
	 * 
	 * @return selected_z : Set of points that respects the following constraints :
	 * 		1) If @x is an increasing serie, then the points in selected_z (and their neighborhood)
	 * 		   should represent : #nb_pts of @x in growing order (considering the min and max values for the serie)
	 * 		2) If @x is NOT an increasing serie, then the points in selected_z should represent at
	 * 		   best the growing forms of the serie, and they should be as spread as possible.
	 * 		3) @min and @max are not taken into account in the computation if this serie
	 * 		   is out of the min and max defined on @x
	 * 
	 */
	public Pt_area_storage[] select_serie_indexes(List<MeasureVO> x,  double min, double max, int nb_pts )throws Exception
	{
		// Every exception raised inside, including the checks below, is rewrapped by the catch at
		// the end. Callers therefore see only BusinessTransformationException, with message
		// prefixes nested.
		try {
        if (x.size()==0){
        	throw new BusinessTransformationException("Data_analyser.select_series_indexes() : No values");            
        }
        // A single value cannot form an interval, so every slot points at (0, 0). This check runs
        // before the nb_pts clamp, so here nb_pts is used exactly as passed.
        if(x.size()==1){
        	Pt_area_storage r[] = new Pt_area_storage[nb_pts];
        	for(int i=0 ; i<nb_pts ; i++)
        		r[i] = new Pt_area_storage(0, 0);
        	return r;
        }
        
		// At least two grid points are sampled, so the returned array can be longer than the
		// nb_pts the caller asked for.
		if(nb_pts <= 1)
			nb_pts = 2;
		
		boolean         ordered = true;
		Pt_area_storage[] selected_z;
		double z,znext;
		double zstep;
		int count;
		double seeked_z;

		// Initialisation
		selected_z = new Pt_area_storage[nb_pts];
		// The divisor is a hair above nb_pts - 1, so the last target stays just below max.
		// Example: min 0, max 10, nb_pts 5 gives zstep 10/4.0001 ≈ 2.49994. The targets then run
		// 0.0002, 2.5001, ... up to about 9.99995.
		zstep         = (max - min) / (nb_pts - 0.9999);
		// The first target is offset from min by (max - min) / (nb_pts * 10000), which is 0.0002
		// in the example above.
		seeked_z = min + ((max - min) / (nb_pts * 10000.0));
		count = 0;

		
        //  --------------------------------------------------------------
        // |Hypothese : les valeurs de la vector_1 sont dans un ordre croissant
        //  --------------------------------------------------------------
		
		// i is only advanced when no point is taken from the current interval,
		// so one interval may hold several sampled values
		int i = 0;
		while((i<x.size()-1) && count<nb_pts){
			z     = ((Double) x.get(i).getValue()).doubleValue();
			znext = ((Double) x.get(i+1).getValue()).doubleValue();

			// Written as a negated >= so that a NaN in either value also counts as unordered and
			// sends the series to the nearest-value search.
			if(!(znext >= z)){
				ordered = false;
				i = x.size();     //fin de la boucle
				break;
			}
			else if(z <= seeked_z && znext >= seeked_z){
				selected_z[count] = new Pt_area_storage(i , i+1);
				seeked_z+=zstep;
				count++;
			}
			else if (i == x.size()-2) //On ne doit jamais depasser l'index 1 de la fin de @vector_1
			                        //Attention il faut appliquer le test avec la valeur max et non
			                        // avec les valeurs suivantes de @vector_1
			{
				//Selection de l'index du dernier point pour qu'il y ait une boite d'index valide.
				selected_z[count] = new Pt_area_storage(i , i+1);
				// At the last pair the target is not advanced, so every remaining slot gets this
				// final interval until count reaches nb_pts. Targets beyond the end of the series
				// thus map to its last pair.
				count++;
			}
			else
				i++;
		}

		if (ordered && count != nb_pts)
			throw new BusinessTransformationException("Data_analyser.select_series_indexes : count != nb_pt");
		if (!ordered)
		{
			// The unordered search rewrites every slot from index 0, discarding the intervals the
			// ordered pass already found.
			select_serie_indexes_seek(min, max, nb_pts, x, selected_z, zstep);
		}

		return selected_z;
		}catch (Exception e){
			throw new BusinessTransformationException("Data_analyser.select_series_indexes :" + e.toString());
		}

	}
	/**
	 * Here we select a suitable set of points from a serie of @x. And this time we make 
	 * the assumption that @x is NOT an growing serie. 
	 * To do so we find interval of the serie, not just one point, as the first point before the minimal value 
	 * for a given interval and the first point after the max value of this interval.
	 * 
	 * @PostCondition : the result (of compute pts) is a mandatory parameter for several functions
	 * 
	 * @param min : Minimal value for the serie analysis
	 * @param max : Maximal value for the serie analysis
	 * @param  nb_pts : Number of points selected
	 * @param x : Serie of values
	 * @param selected_z : Set of points that respects the following constraints (the result is passed by reference) :
	 * 		1) If @x is an increasing serie, then the points in selected_z (and their neighborhood)
	 * 		   should represent : #nb_pts of @x in growing order (considering the min and max values for the serie)
	 * 		2) If @x is NOT an increasing serie, then the points in selected_z should represent at
	 * 		   best the growing forms of the serie, and they should be as spread as possible.
	 * 		3) @min and @max are not taken into account in the computation if this serie
	 * 		   is out of the min and max defined on @x
	 * @param zstep : space between two seeked values of the serie (for example zsteps = 0.3 means that we take
	 *                points representing a 0.3 interval of @x
	 * 
	 */
	public void select_serie_indexes_seek(double min, double max, int nb_pts, List<MeasureVO> x,
			Pt_area_storage[]  selected_z, double zstep )throws Exception
	{
		// Targets follow the same grid as in select_serie_indexes, restarted from min; only zstep
		// is passed in.
		if(m_debug_on)logger.info("Not Ordered");
		double seeked_z = min + (max - min) / (nb_pts * 10000.0);
		int    	zindexhigher;
		int   	zindexsmaller;
		double gap_min_higher;
		double gap_min_smaller;
		double 	diff;
		double 	gap;
		int     count;


		// --------------------------------------------
		// |On prend les minimum plus ou moins proches
		// --------------------------------------------
		for (count = 0; count < nb_pts;count++){

			/* Initialisations */
			zindexhigher  = -1;
			zindexsmaller = -1;
			gap_min_higher  = 1e200;
			gap_min_smaller = 1e200;
			/* On cherche l'element le plus proche de la grille d'echantillonage */
			for(int j = 0; j < x.size(); j++){
				// A value exactly equal to the target has diff 0, so it is neither above nor below
				// and is never picked. NaN values fail both tests too.
				diff = ((Double)x.get(j).getValue()).doubleValue() - seeked_z;
				gap = Math.abs(diff);
				if(diff > 0 && gap < gap_min_higher){
					gap_min_higher = gap;
					zindexhigher = j;
				}
				else if(diff < 0 && gap < gap_min_smaller){
					gap_min_smaller = gap;
					zindexsmaller = j;
				}

			}
			// No value lies above the target, so the interval ends at the closest value below it
			// and starts one index earlier.
			if(zindexhigher == -1){
				selected_z[count] = new Pt_area_storage(zindexsmaller - 1 , zindexsmaller);
			}
			else if(zindexsmaller == -1){
				selected_z[count] = new Pt_area_storage(zindexhigher , zindexhigher + 1);
			}
			else{
				// Otherwise the pair is the closest value on each side. Their indexes need not be
				// adjacent or in increasing order.
				selected_z[count] = new Pt_area_storage(zindexsmaller , zindexhigher);
			}
			seeked_z+= zstep;
		}
		if (count != nb_pts)
			throw new BusinessTransformationException("Data_analyser.select_series_indexes : count != nb_pt (not ordered)");
	}
	
	
	/**
	 * This is the same function as "select_serie_indexes" but built for time @x
	 * 
	 * @param x : Serie of values
	 * @param min : Minimal value for the serie analysis
	 * @param max : Maximal value for the serie analysis
	 * @param nb_pts : Number of points selected
	 * 
	 * @return selected_t : Set of points that respects the same constraints as "select_serie_indexes"
	 */
	
	public Pt_area_storage[] select_serie_indexes_t(List<MeasureVO> x,  long min, long max, int nb_pts )throws Exception
	{
		try {
				
		// Unlike select_serie_indexes, the clamp to two points runs before the single-value check,
		// so that branch also returns at least two slots.
		if (nb_pts<=1)
			nb_pts = 2;
        if (x.size()==0){
        	throw new BusinessTransformationException("Data_analyser.select_series_indexes() : No values");            
        }
        if(x.size()==1){
        	Pt_area_storage r[] = new Pt_area_storage[nb_pts];
        	for(int i=0 ; i<nb_pts ; i++)
        		r[i] = new Pt_area_storage(0, 0);
        	return r;
        }
		
		boolean         ordered = true;
		Pt_area_storage[] selected_t;
		long t,tnext;
		double tstep;
		int count;
		double seeked_t;

		// Initialisation
		selected_t = new Pt_area_storage[nb_pts];
		// Each bound is converted to double before subtracting, which avoids long overflow on wide
		// ranges. The grid is otherwise the same as in select_serie_indexes.
		tstep         = ((double)max - (double)min) / (nb_pts - 0.9999);
		seeked_t = min + (((double)max - min) / (nb_pts * 10000.0));
		count = 0;

		
        //  --------------------------------------------------------------
        // |Hypothese : les valeurs de la vector_1 sont dans un ordre croissant
        //  --------------------------------------------------------------
		int i = 0;
		while((i<x.size()-1) && count<nb_pts){
			// Times are compared as epoch milliseconds. Every value must be a DateTime or the cast
			// fails.
			t     = ((DateTime)x.get(i).getValue()).getMillis();
			tnext = ((DateTime)x.get(i+1).getValue()).getMillis();

			if(tnext < t){
				ordered = false;
				i = x.size();     //fin de la boucle
				break;
			}
			else if(t <= (long)seeked_t && tnext >= (long)seeked_t){
				selected_t[count] = new Pt_area_storage(i , i+1);
				seeked_t+=tstep;
				count++;
			}
			else if (i == x.size()-2){
				selected_t[count] = new Pt_area_storage(i , i+1);
				count++;
			}
			else
				i++;
		}

		if (ordered && count != nb_pts)
			throw new BusinessTransformationException("Data_analyser.select_series_indexes : count != nb_pt");
		if (!ordered)
			select_serie_indexes_t_seek(min, max, nb_pts, x, selected_t, tstep);

		return selected_t;
		}catch(Exception e){
			throw new BusinessTransformationException("Data_analyser.select_series_indexes :" + e.toString());
		}
	}
	
	
	
	/**
	 * This is the same function as "select_serie_indexes_seek" but built for time @x
	 * 
	 * @param min : Minimal value for the serie analysis
	 * @param max : Maximal value for the serie analysis
	 * @param nb_pts : Number of points selected
	 * @param x : Serie of values
	 * @param selected_t : Set of points that respects the same constraints as "select_serie_indexes_seek" (the result is passed by reference)
	 * @param tstep : space between two seeked values of the serie
	 */
	public void select_serie_indexes_t_seek(long min, long max, int nb_pts, List<MeasureVO> x,
			Pt_area_storage[]  selected_t, double tstep )throws Exception
	{
		if(m_debug_on)logger.info("Not Ordered");
		double seeked_t = min + (((double)max - min) / (nb_pts * 10000.0));
		int    	tindexhigher;
		int   	tindexsmaller;
		double gap_min_higher;
		double gap_min_smaller;
		double 	diff;
		double 	gap;
		int     count;



		// --------------------------------------------
		// |On prend les minimum plus ou moins proches
		// --------------------------------------------
		for (count = 0; count < nb_pts;count++){


			/* Initialisations */
			tindexhigher  = -1;
			tindexsmaller = -1;
			gap_min_higher  = 1e200;
			gap_min_smaller = 1e200;
			/* On cherche l'element le plus proche de la grille d'echantillonage */
			for(int j = 0; j < x.size(); j++)
			{
				// Same nearest-below and nearest-above search as select_serie_indexes_seek, done
				// on epoch milliseconds.
				diff = (((DateTime)x.get(j).getValue()).getMillis()) - seeked_t;
				gap = Math.abs(diff);
				if(diff > 0 && gap < gap_min_higher){
					gap_min_higher = gap;
					tindexhigher = j;
				}
				else if(diff < 0 && gap < gap_min_smaller){
					gap_min_smaller = gap;
					tindexsmaller = j;
				}

			}
			if(tindexhigher == -1){
				selected_t[count] = new Pt_area_storage(tindexsmaller - 1 , tindexsmaller);
			}
			else if(tindexsmaller == -1){
				selected_t[count] = new Pt_area_storage(tindexhigher , tindexhigher + 1);
			}
			else{
				selected_t[count] = new Pt_area_storage(tindexsmaller , tindexhigher);
			}
			seeked_t+= tstep;
		}
		if (count != nb_pts)
			throw new BusinessTransformationException("Data_analyser.select_series_indexes : count != nb_pt (not ordered)");
	}
	
	
	
	
	/**
	 * This functions computes an average of points in each serie of @values to compare these series
	 * resulting from computations made on a measured phenomenon. The goal is to generate hashcode so 
	 * that we can compare datasets based on the relationships between the part of the dataset
	 * where our variables are equal.
	 * 
	 * @param indexes : selected index intervals where the series have to be evaluated
	 * @param values : series of values to average
	 * 
	 * @return result : normalised average of the series @values at each selected interval
	 */
	
	public double[] compute_pheno_data_shape (Pt_area_storage[] indexes, List<List<MeasureVO>> values ) throws Exception
	{
		// Each series in values is sampled on the same intervals and scaled to [0, 1]. The scaled
		// samples are then averaged slot by slot, so result[i] also stays in [0, 1].
		try {
			List<double[]> data = new ArrayList<double[]>();
			double[] result = new double[indexes.length];
			for(int i=0; i< values.size(); i++){
				if(m_debug_on)logger.info("-------------- liste num " + Integer.toString(i) + " ------------------------");
				double[] samples = pick_samples_average(values.get(i), indexes, 0.5);
				normalise_samples(samples);
				if(samples != null)
					data.add(samples);
			}
			
			// With no series, one all-zero row is added so the division by data.size() is not by
			// zero. The result is then all zeros.
			if(data.size()==0)
				data.add(new double[indexes.length]);
			
			for(int i=0; i< indexes.length; i++)
			{
				result[i] = 0;
				for(int phen=0; phen< data.size(); phen++)
					result[i] += data.get(phen)[i];
				result[i] /= data.size();
				//verification
				if( result[i] < 0 || result[i] > 1){
					throw new  BusinessTransformationException("Data_analyser.compute_pheno_data_shape : Erreur de programmation");
				}
				if(m_debug_on)logger.info("average[" + Integer.toString(i) + "] : " + Double.toString(result[i]));
			}
			return result;
		}catch(Exception e){
			throw new  BusinessTransformationException("Data_analyser.compute_pheno_data_shape :" + e.toString());
		}
	}

	
	/**
	 * Averages the non-NaN values around each selected index interval, the window being
	 * widened by @neighborhood times the gap to the adjacent intervals.
	 */
	protected double[] pick_samples_average (List<MeasureVO> values, Pt_area_storage[] indexes, double neighborhood) throws Exception
	{
		// Worked example with neighborhood 0.5 and intervals (2,3), (6,7), (10,11). The middle
		// interval averages indexes 6 - (int)(3 * 0.5) = 5 through 7 + (int)(3 * 0.5) = 8. The
		// first averages 1 through 4, using its gap to the next interval on both sides, and the
		// last averages 9 through 12.
		try {
			double[] samples;
			int i0,i1;
			int i_before,i_after;
			int limitinf, limitsup;
			if(neighborhood <0) throw new BusinessTransformationException("neighborhood<0");
			samples = new double[indexes.length];
			// i_before and i_after keep their previous values when there is no neighbour on that
			// side. That is why the first and last intervals use the gap on their other side
			// instead.
			i_before = 0;
			i_after = 0;
			double val;
			if(m_debug_on)logger.info("pick_samples_average");
			if(m_debug_on)logger.info("approximate-index\tcomputed-value");
			for (int i = 0; i < indexes.length; i++) {

				i0 = indexes[i].getPrevious_index();
				i1 = indexes[i].getNext_index();

				if(i!=0)
					i_before = indexes[i-1].getNext_index();

				if(i!= indexes.length -1)
					i_after = indexes[i+1].getPrevious_index();

				// When the neighbouring interval overlaps or lies on the wrong side, its index is
				// pulled back to this interval's own bound, so that side adds no widening.
				if(i_after < i1 )
					i_after = i1;

				if(i_before > i0 )
					i_before = i0;

				if(i==0)
					limitinf = i0 - (int)(Math.abs(i_after - i1) * neighborhood);
				else
					limitinf = i0 - (int)(Math.abs(i_before - i0) * neighborhood);

				if(i==indexes.length-1)
					limitsup = i1 + (int)(Math.abs(i_before - i0) * neighborhood);
				else
					limitsup = i1 + (int)(Math.abs(i_after - i1) * neighborhood);


				// Windows are clipped to the valid index range of values.
				if(limitinf<0)
					limitinf = 0;
				if(limitsup>=values.size())
					limitsup = values.size()-1;
				double sum,count;
				sum = 0.0;
				count = 0.0;
				for(int j=limitinf; j<=limitsup; j++){
					// Every value must be a Double; any other type fails the cast and is rethrown
					// as BusinessTransformationException.
					val = ((Double)(((Double)values.get(j).getValue())).doubleValue());
					if(!Double.isNaN(val)){
						sum += val;
						count ++;
					}
				}
				
				// When every value in the window is NaN, count is 0 and the sample becomes
				// 0.0/0.0, which is NaN.
				samples[i] = (sum)/count;
				if(m_debug_on)logger.info((i0 + ((i1 - i0)/2.0)) + "\t" +  samples[i]);
			}
			return samples;
		}catch (Exception e){
			throw new BusinessTransformationException("Data_analyser.pick_samples_average :" + e.toString());
		}
	}

	

	/**
	 * Rescales samples in place so the smallest becomes 0 and the largest 1: {2, 4, 6} becomes {0,
	 * 0.5, 1}. A null array is left alone.
	 */
	protected void normalise_samples(double[] samples) throws Exception
	{
		try {
			if(samples == null)
				return;
			// NaN entries fail both comparisons, so they never set mini or maxi.
			double mini = 1e200;
			double maxi = -1e200;
			for(int i=0; i<samples.length; i++){
				if(samples[i] < mini)
					mini = samples[i];
				if(samples[i] > maxi)
					maxi = samples[i];
			}    	
			for(int i=0; i<samples.length; i++){
				samples[i] = (samples[i] - mini) / (maxi - mini);
				
				// Sets to 0 both NaN samples and the 0/0 produced when all samples are equal.
				if(Double.isNaN(samples[i]))
					samples[i] = 0;
				if(samples[i]>1 || samples[i]<0){
					throw new BusinessTransformationException("Data_analyser.normalise_samples : Erreur de programmation ");
				}
				if(m_debug_on)logger.info("Normalisation : " + Double.toString(samples[i]));
			}
		}catch (Exception e){
			throw new BusinessTransformationException("Data_analyser.normalise_samples :" + e.toString());
		}
	}

	/**
	 * Average over the dependent parameter for double values. 
	 * 
	 * @param v : dependent data
	 * @param nb_pts : number of sampled points
	 * @param time : independent dimension
	 * @param tmin : min value of independent dimension
	 * @param tmax : max value of independent dimension
	 * 
	 * @return result : average value on @v
	 */
	public double regular_time_steps_average_dbl_t (List<MeasureVO> v, int nb_pts, List<MeasureVO> time, long tmin, long tmax) throws Exception{
		// Mean of nb_pts window averages taken on a regular time grid, so each grid point weighs
		// the same however densely time is sampled around it. Errors are rethrown as plain
		// Exception, not BusinessTransformationException.
		double result;
		try {
			if(nb_pts <= 1)
				nb_pts = 2;
			Pt_area_storage[] time_samples = select_serie_indexes_t(time, tmin, tmax, nb_pts);

			double[] samples = pick_samples_average(v, time_samples, 0.5);

			if(samples == null)
				return 0;
			if(samples.length !=nb_pts)
				throw new Exception("Data_analyser.regular_time_steps_average_dbl() : erreur de programmation");



			if(m_debug_on)logger.info("regular_time_steps_average_dbl");
			if(m_debug_on)logger.info("index | t | val");
			result = 0;
			for(int i=0; i<samples.length; i++){
				result += samples[i];
			}
		}
		catch(Exception e)
		{
			throw new Exception("Data_analyser.regular_time_steps_average_dbl() : " + e.toString());
		}
		return result/nb_pts;
	}

	/**
	 * Average over the dependent parameter for angles. This computes an average of unity 
	 * 2D vectors and find the associated angle.
	 * 
	 * @param a : dependent data
	 * @param nb_pts : number of sampled points
	 * @param time : independent dimension
	 * @param tmin : min value of independent dimension
	 * @param tmax : max value of independent dimension 
	 * 
	 * @return result : average value on @a
	 */

	public double regular_time_steps_average_angle_t (List<MeasureVO> a, int nb_pts, List<MeasureVO> time, long tmin, long tmax) throws Exception{
		// Angles are in degrees. Averaging unit vectors rather than the numbers keeps the
		// wrap-around: 350 and 10 give x_sum = 2cos 10° and y_sum = 0, so the result is 0 rather
		// than 180. The sums need no normalising, since only their direction is used.
		double  x_sum,y_sum;        //average of unity 2D vectors

		try {


			if(nb_pts <= 1)
				nb_pts = 2;
			Pt_area_storage[] time_samples = select_serie_indexes_t(time, tmin, tmax, nb_pts);

			double[] a_samples = pick_samples_average(a, time_samples, 0.5);

			if(a_samples == null)
				return 0;
			if(a_samples.length !=nb_pts)
				throw new Exception("Data_analyser.regular_time_steps_average_angle() : erreur de programmation");


			if(m_debug_on)logger.info("regular_time_steps_average_angle");
			if(m_debug_on)logger.info("index | t | val");

			x_sum = 0.0;
			y_sum = 0.0;
			for(int i=0; i<a_samples.length; i++){
				x_sum += Math.cos(Math.toRadians(a_samples[i]));
				y_sum += Math.sin(Math.toRadians(a_samples[i]));
			}
			return Data_analyser.ang_from_2D_vector(x_sum, y_sum);
		}
		catch(Exception e)
		{
			throw new Exception("Data_analyser.regular_time_steps_average_angle() : " + e.toString());
		}
	}	

	// -----------  Vector space footprint -------------------------------------------
	// Projection to be used for footprint computation.
	//
	// This is a Miller Bi-Polar Cylindric projection
	//
	// It is this choice of projenction which lead to the definition of an
	// Elliptical PseudoPolar Stereographic one.
	//
	// -------------------------------------------------------------------------------
	/**
	* Miller Bi-Polar Cylindric projection
	*
	* @param lon : longitude
	* @param lat : latitude
	*
	* @return X : X position in projection coordinates
	*/
	public static double x_from_lon(double lon, double lat) throws Exception
	{
	  // Latitude runs 0 to 180 with 90 at the equator, and longitude runs 0 to 360. NaN counts as
	  // 0 and any other out-of-range value throws. x is the arc along the parallel: at lat 90, lon
	  // 180, x = 6371000 * pi ≈ 20015087 m.
	  double lat_ray;
	  if (Double.isNaN(lon))
	    lon = 0.0;
	  if (Double.isNaN(lat))
	    lat = 0.0;
	  if (lat < 0 || lat > 180.0)
	    throw new Exception("x_from_lon: lat");
	  if (lon < 0 || lon > 360.0)
	    throw new Exception("x_from_lon: lon");
	  lat_ray = rayon_moyen * Math.cos(Math.toRadians(lat - 90.0));   // lat 0  <-> ray = 0
	                                                             // lat 90 <-> rav = rayon terre
	  return  lat_ray * Math.toRadians(lon);
	}

	/**
	 * Inverse of  Miller Bi-Polar Cylindric projection
	 *
	 * @param x : the x position of the point on the ortho-image.
	 * @param y : the y position of the point on the ortho-image.
	 *
	 * @return Longitude of the point
	 */
	public static double lon_from_x(double x, double y) throws Exception {
	  // x_from_lon multiplied by Math.toRadians(lon), so the quotient is turned back into degrees.
	  double lat_ray;
	  double lat;

	  lat = lat_from_y(y); // inverse de lat -> yi is expressed in meters

	  lat_ray = rayon_moyen * Math.cos(Math.toRadians(lat - 90.0));
	  return Math.toDegrees(x / lat_ray);
	}

	/**
	 * Compute x projection of max coordinate lon=360 degrees.
	 *
	 * @return max x in projection coordinates
	 */
	public static double max_x() {
		// This does not depend on latitude (Miller Y bipolar cylindric projection)
		return Math.PI*2.0*rayon_moyen;
	}


	/**
	 * Miller Y bipolar cylindric projection
	 *
	 * @param lat : latitude
	 *
	 * @return Y : Y position in projection coordinates
	 */
	public static double y_from_lat(double lat) throws Exception
	{
	  // y is the arc length from lat 0 on the polar radius, so lat 180 gives max_y = 6356752 * pi
	  // ≈ 19970326 m. NaN counts as 0.
	  if (Double.isNaN(lat))
	    lat = 0.0;
	  if (lat < 0 || lat > 180.0)
	    throw new Exception("y_from_lat: lat");

	  return rayon_polaire * Math.toRadians(lat);
	}

	/**
	 * Inverse of Miller Y bipolar cylindric projection
	 *
	 * @param y : Y position in projection coordinates
	 *
	 * @return lat : latitude
	 */
	public static double lat_from_y(double y) throws Exception
	{
	  // No range check here, unlike y_from_lat.
	  return Math.toDegrees(y / rayon_polaire);
	}

	/**
	 * Compute y projection of max coordinate lat=180 degrees.
	 *
	 * @return max y in projection coordinates
	 */
	public static double max_y()
	{
	  return rayon_polaire * Math.PI;
	}

	//-------------------------------------------------------------------
	//------------- Distance computations -------------------------------
	//-------------------------------------------------------------------
	/**
	 * Angle of a unity 2D vector. The vector is given in projection coordinates.
	 * angle between 0 and 360 degrees.
	 *
	 * @param x,y : 2D vector
	 *
	 * @return angle : angle in degrees
	 */

	public static double ang_from_2D_vector(double x, double y)  {
		double a;
		a =  Math.atan2(y, x);

		// atan2 returns values in (-pi, pi]; negative angles are shifted by a full turn so the
		// result lies in [0, 360).
		if(a<0.0)
			a= 2*Math.PI + a;
		// A tiny negative angle plus 2 pi can round to exactly 2 pi. Folding that to 0 keeps 360
		// out of the result.
		if(a == 2*Math.PI)
			a = 0.0;

		return Math.toDegrees(a);
	}


	/**
	 * Distance of the great circle arc.
	 *
	 * @param lon0 : (deg) longitude of initial point
	 * @param lat0 : (deg) latitude of initial point
	 * @param lon1 : (deg) longitude of second point
	 * @param lat1 : (deg) latitude of second point
	 *
	 * @return distance : (meters) length of the great circle arc
	 *
	 */
	public static double great_circle_distance(double lon0, double lat0, double lon1, double lat1) {
		// Haversine formula, with latitudes in the same 0 to 180 convention as x_from_lon and
		// shifted to -90..90 below. Example: (lon 0, lat 90) to (lon 90, lat 90) gives r =
		// sqrt(0.5) and asin = pi/4, so the distance is 2 * 6371000 * pi/4 ≈ 10007543 m.
		double Rearth;
		double sinlat, sinlon, r;

		//conversion from degrees to radians
		lon0 = Math.toRadians(lon0);
		lon1 = Math.toRadians(lon1);

		//rotation and conversion from degrees to radians
		lat0 = Math.toRadians(lat0 - 90.0);
		lat1 = Math.toRadians(lat1 - 90.0);

		Rearth = rayon_moyen; // radius of Earth is given in meters

		// The absolute values do not change the result, since the sines are squared.
		sinlat = Math.sin(Math.abs((lat0 - lat1)/2));
		sinlon = Math.sin(Math.abs((lon0 - lon1)/2));
		r = Math.sqrt(sinlat*sinlat + sinlon*sinlon*Math.cos(lat1)*Math.cos(lat0));
		return( 2 * Rearth* Math.asin(r));
	}
}
