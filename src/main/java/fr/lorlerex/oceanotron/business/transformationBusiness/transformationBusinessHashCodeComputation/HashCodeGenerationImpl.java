package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.dataCompression.DateCompression;
import fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.dataCompression.FltValueToInt;
import fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.dataCompression.NormalisedValueToInt;
import fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.dataCompression.PosToIndex;
import fr.lorlerex.oceanotron.dataset.DefineDataSet;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronTrajectoryFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opengis.geometry.DirectPosition;

/**
 * This class provide an Oceanotron business layer with the possibility to create a hash code key of an observation.
 * It give the same xey to two similar observations, based on the location of the input, and the shape of the observed data (lissing in time and space).
 */

public class HashCodeGenerationImpl
    extends HashCodeGenerationBase
{
    protected final static long serialVersionUID = 1L;
    /**
     * Logger shared by all instances; most info-level messages are emitted only when s_debug_on is
     * true.
     */
    protected static Log logger = LogFactory.getLog(HashCodeGenerationImpl.class);

    // key parameters
    public static final String indentifier = "hash_key";
    /**
     * When a client selects "feature.attribute." plus this name, check_do_the_cache returns false,
     * so the key is recomputed from the data instead of read from the cache.
     */
    public static final String debug_identifier = "hash_key_debug_info";
    public static final String param_dataset_name_id = "dataset_name_for_HashCodeGeneration";
    /**
     * Static debug switch shared by every instance; it gates the extra info logging and some error
     * logging in the key computations.
     */
    protected static Boolean s_debug_on = false;
    /**
     * Static, so disable_caching and enable_caching act on all instances at once; both
     * check_do_the_cache and handleGetNextFeatureFromBusinessUnit read it.
     */
    protected static boolean s_caching_enabled = true;
    /**
     * Single cache shared by all instances, keyed in get_key_from_db by feature id and dataset id.
     */
    protected static HashCodeGenerationCache s_cache = null;

    /**
     * Runs once when the class is loaded, so s_cache is non-null before any instance uses it.
     */
    static
    {
        if(s_cache==null){
            s_cache = new HashCodeGenerationCache();
        }
    }
    
    /**
     * Takes effect for the next feature as well as the next query, because
     * handleGetNextFeatureFromBusinessUnit tests s_caching_enabled directly before it looks at
     * m_do_the_cache.
     */
    public static void disable_caching(){
        s_caching_enabled = false;
        return;
    }

    /**
     * Re-enabling does not change m_do_the_cache for a query already started, so features of that
     * query keep being computed until handleInitQuery runs again.
     */
    public static void enable_caching(){
        s_caching_enabled = true;
        return;
    }

    // information relatives to query
    protected QueryVO m_query;
    protected DataSetFeatureCollectionMetadataVO m_collection_metadata;

    //-----------
    // private class: informations retrieve by the functions get_xxx_info
    // and used by the functions alterdata_xxx
    private class Profile_info{
        /**
         * Filled by get_profile_info. lon is shifted into 0..360, and lat is stored as 90 minus
         * the latitude, so it runs from 0 at the north pole to 180 at the south pole.
         */
        public double lon;
        public double lat;
        /**
         * Depths as positive numbers: when the metadata bounds are negative, get_profile_info
         * replaces this list with negated copies.
         */
        public List<MeasureVO> depths;
        public DateTime date;
        /**
         * Bounds parsed from the "z.valid_min" and "z.valid_max" metadata entries, negated when
         * z_max is negative.
         */
        public double z_min;
        public double z_max;
        /**
         * Depth window actually sampled for the data shape, narrowed from z_min/z_max by the
         * thresholds in get_profile_info.
         */
        public double used_z_min;
        public double used_z_max;
        public List<String> pheno_names;
        /**
         * One list of measures per phenomenon, in the same order as pheno_names.
         */
        public List<List<MeasureVO>> mes_values;
    }

    /**
     * Filled by get_point_series_info; lon and lat use the same 0..360 and 90-minus-latitude units
     * as Profile_info.
     */
    private class Point_series_infos{
        public double lon;
        public double lat;
        public double depth;
        public List<MeasureVO> ts;
        /**
         * Parsed as long from "t.valid_min" and "t.valid_max"; alterData_pt_series sizes its time
         * converters in milliseconds, so the values are read as millisecond counts.
         */
        public long t_min;
        public long t_max;
        /**
         * Inner window of the time span, with a tenth of the span cut from each end, used to pick
         * the sampled points.
         */
        public long used_t_min;
        public long used_t_max;
        public List<String> pheno_names;
        public List<List<MeasureVO>> mes_values;
    }

    /**
     * Filled by get_traj_info. lons and lats are new MeasureVO lists in the converted units, one
     * entry per location of the trajectory, so index t matches index t of ts and depths.
     */
    private class Traj_info{
        public List<MeasureVO> lons;
        public List<MeasureVO> lats;
        public List<MeasureVO> depths;
        public List<MeasureVO> ts;
        public long t_min;
        public long t_max;
        public long used_t_min;
        public long used_t_max;
        /**
         * Bounds read from the x, y and z valid metadata, with NaN replaced by 0 and converted to
         * the same lon and lat units as lons and lats.
         */
        public double lon_min;
        public double lon_max;
        public double lat_min;
        public double lat_max;
        public double depth_min;
        public double depth_max;
        public List<String> pheno_names;
        public List<List<MeasureVO>> mes_values;
    }

    //-----------
    //informations relatives to parameters
    protected boolean m_delete_phenomenon_at_end = false;
    protected List<String> m_measures_names_to_restore_at_end;
    /**
     * Set by handleInitQuery for each query; when false, features pass through with only their
     * status set to OK.
     */
    protected boolean m_do_the_key = false;
    /**
     * Set by handleInitQuery; true only when the debug field is not selected and the static cache
     * is enabled, present and reports is_ok().
     */
    protected boolean m_do_the_cache = false;

    /**
     * The five key parameters are assigned by alterData_computation before every computed key, so
     * they hold nothing until the first computation. m_date_ori and m_date_max bound the
     * DateCompression range from 1900 to 3000 UTC.
     */
    protected DateTime m_date_ori; // origin of dates handled in the key
    protected DateTime m_date_max; // maximum of dates handled in the key
    protected int m_nb_pts_key; // number of points in lines in data shape (same for time series and profiles)
    protected double m_pos_accuracy; // maximum accuracy lon/lat
    protected int m_data_value_slices; // number of possible values of data

    // informations retrieved from the current feature
    Profile_info m_pInfo = null;
    /**
     * Each holder is replaced by its get_xxx_info call and then read by the matching alterData_xxx
     * method (and trajectory_area for m_tInfo). A computation must finish before the next one
     * starts on the same instance.
     */
    Point_series_infos m_sInfo = null;
    Traj_info m_tInfo = null;


    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // initialization
    // reload(), GetDataSetFeatureCollectionMetadatas(), initQuery()
    //-----------------------------------------------------------------------
    // ---- RELOAD ----
    @Override
    public void reload(final boolean firstLaunch)
    {
        // Only logs, and only in debug mode; no state is reset here.
        if(s_debug_on){ logger.info("reload"); }
    }

    // ---- GetDataSetFeatureCollectionMetadatas ----
    /**
        * This function add the "hash_key" field to the current list of metadata the will be treturned to th client.
        * This function is only here to tell to the client that this new metadata will be avalaible.
        *
        * @param dataSetMetadata data set metadatas list
        * @exception Exception
        */
   @Override
    protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception
    {
        // A null input is logged and returned as is, so the caller receives null.
        if(dataSetMetadata==null){
            logger.error("metadata==null in GetDataSetFeaturesCollectionMetadatas tansfo");
            return dataSetMetadata;
        }
        logger.info("metadata, "+dataSetMetadata.getDataSetName());
        // With no features the input object is returned unchanged, so no hash_key field is
        // announced.
        if(dataSetMetadata.getNumberOfFeatures()==0){
            logger.error("no features in dataset in GetDataSetFeaturesCollectionMetadatas tansfo");
            return dataSetMetadata;
        }

        // We make a copy of that list that we will modify : it shouldn be modified since it is used by
        // other transformations.
        DataSetFeatureCollectionMetadataVO metadata_cpy  = new DataSetFeatureCollectionMetadataVO();
        // The copy is what gets the extra field, so the object shared with other transformations
        // does not receive "hash_key" from this method.
        metadata_cpy.copy(dataSetMetadata);

        // We add the hash_key to the metadata list
        if (metadata_cpy.getFeatureMetadatas().contains(indentifier)==false)
            metadata_cpy.getFeatureMetadatas().add(indentifier);

        // The contains check keeps the identifier from being added twice if this runs on metadata
        // that already lists it.
        return metadata_cpy;
    }



    // ---- InitQuery ----
    /**
     * preInTransformation / initQueryToDS
     * @param simpleQuery the query asked by the client
     * @exception Exception
     * @return oceanotronQuery the query to be sent to the Datastore layer
     */
    @Override
    protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception
    {
        // display the original query
        if(s_debug_on){ logger.info("QUERY :"); }
        // Logging calls toString on all three criteria collections, which must then be non-null.
        if(s_debug_on){
            logger.info("\tListe de parameters : "+ simpleQuery.getSelectedParametersCriteria().toString());
            logger.info("\tListe de measures : "+ simpleQuery.getValuesMeasuresCriteria().toString());
            logger.info("\tListe de criteres spacio temp : "+ simpleQuery.getSpatiotemporalCriteria().toString());
            logger.info("...END QUERY");
        }

        // checking if we will do the key (send only the key)
        m_do_the_key  = check_do_the_key(simpleQuery);
        // Both flags stay on the instance for the whole query and are read for every feature by
        // handleGetNextFeatureFromBusinessUnit.
        m_do_the_cache= check_do_the_cache(simpleQuery);

        // the query that will be returned is the same query asked by the client
        // if the key is computed without the cache, we erase the list of requested metadata
        if(m_do_the_key && !m_do_the_cache)
            simpleQuery.getSelectedParametersCriteria().clear();

        // The same object is returned. When the key is computed without the cache, its
        // selected-parameter list has been emptied in place before it goes to the datastore layer.
        return simpleQuery;
    }

    /**
     * Returns false as soon as the debug field is selected; otherwise true only if caching is
     * enabled, s_cache exists and is_ok() accepts it.
     */
    protected boolean check_do_the_cache(QueryVO simpleQuery){
        //checking the debug_identifier
        if ( simpleQuery.getSelectedParametersCriteria().contains("feature.attribute." + debug_identifier))
            return false;
        if (s_caching_enabled && s_cache != null && s_cache.is_ok()){
            return true;}
        return false;
    }

    /**
     * Decides whether to compute the key for this query. For example, selected =
     * ["feature.attribute.hash_key"] gives true; all three criteria lists empty gives true;
     * selected = ["feature.attribute.temp"] gives false. A value criterion naming the key field
     * then forces false in every case.
     */
    protected boolean check_do_the_key(QueryVO simpleQuery){
        // This initial value is overwritten by each branch below, so it does not decide the
        // result.
        boolean dothekey = true;

        // If the client asks for the hash key, we do the key
        if ((simpleQuery.getSelectedParametersCriteria().contains("feature.attribute." + indentifier)==true)){
            dothekey = true;
        }

        // If the query is empty, we do the key
        else if ( simpleQuery.getSelectedParametersCriteria().isEmpty() && simpleQuery.getSpatiotemporalCriteria().isEmpty() && simpleQuery.getValuesMeasuresCriteria().isEmpty() ){
            dothekey = true;
        }
        else{
            dothekey = false; // If the client is searching for other properties
            // (with listing filters, attribute filters, SELECTED_PARAMETERS or spatiotemporalCriteria)
        }

        // we check for all listing filters in the queryVO the existing filter "feature.attribute." + indentifier
        if (! simpleQuery.getValuesMeasuresCriteria().isEmpty()){
            // Scans every value filter; the match is exact string equality with
            // "feature.attribute.hash_key", so filters on other fields leave the flag as the
            // branches set it.
            for(int i =0; i<simpleQuery.getValuesMeasuresCriteria().size();i++){ // iteration over filters
                String name = simpleQuery.getValuesMeasuresCriteria().get(i).getCriteriaName();
                if(name.equals( new String("feature.attribute." + indentifier) )){
                    dothekey = false; // we dont do the key, because some values on the hashcode are requested
                    logger.warn("GetNextFeatureFromBusinessUnit, InitQuery : A client is searching for a particular key, feature that is not supported");
                }
            }

        }

        return dothekey;
    }


    // ---- GetNextFeatureFromBusinessUnit ----
    /**
     * This method is enabled for each observation in the dataset
     * @param parameters parameter values
     * @param featureResponse The observation to transfofm
     * @exception Exception
     * @return The modifed parameter
     */
    @Override
    protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws Exception
    {
        // A null response is an error, while a response without a feature is sent back as WAITING
        // with no key added.
        if (featureResponse==null){
            throw new BusinessTransformationException("handleGetNextFeatureFromBusinessUnit :  No feature in input");
        }
        if(featureResponse.getFeature()==null){
            featureResponse.setStatus(Status.WAITING);
            return featureResponse;
        }
        // Set to true on every path where the cache did not supply a key; it then triggers the
        // computation below.
        boolean no_cache= false;

        // We modify the object only if needed and if the dataset has been identified correctly
        if(m_do_the_key) {
            // Decision chain: caching switched off, cache unusable for this query, missing
            // "dataset" parameter or cache miss all fall through to computation. Only a non-empty
            // cached key skips it.
            if(s_caching_enabled){
                if(m_do_the_cache){
                    if(parameters.containsKey("dataset"))
                    {
                        // The "dataset" parameter must hold a DefineDataSet; any other type makes
                        // this cast throw out of the method.
                        String current_dataset = ((DefineDataSet)parameters.get("dataset")) // data set is in parameter "dataset"
                                            .getId(); // id of the data set

                        // An empty string from the cache means no stored key for this feature id
                        // in this dataset.
                        String key = s_cache.get_key_from_db(featureResponse.getFeature().getId(), current_dataset);
                        if (!key.isEmpty()){
                            alterData_from_string(featureResponse, key);
                            logger.info("Extracted key from cache : " + key);
                        }
                        else{
                            no_cache=true;
                            logger.warn("HashCodeGeneration.GetNextFeatureFromBusinessUnit() : dataset/key not founded in the cache");
                            logger.warn("The function will try to compute the key, but the data sould be unavailable");
                        }

                    }
                    else{
                        no_cache=true;
                        logger.warn("HashCodeGeneration.GetNextFeatureFromBusinessUnit() : dataset name can't be retrieved");
                        logger.warn("The function will try to compute the key, but the data sould be unavailable");
                    }
                }
                else{
                    no_cache=true;
                    if(s_debug_on){
                        logger.info("HashCodeGeneration.GetNextFeatureFromBusinessUnit() : cache is not available");
                    }
                }
            }
            else{
                no_cache=true;
            }

            // alterData_computation both attaches the key to the feature and returns it; the
            // return value is used here only for logging.
            if(no_cache){
                String k = alterData_computation(featureResponse);
                logger.info("Computed key : "+k);
            }
        }

        // Every path that gets here, including m_do_the_key false, marks the feature OK.
        featureResponse.setStatus(Status.OK);// Returning the feature (modified if available in cache, not modified in other cases)
        return featureResponse;
    }

    @Override
    protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas( SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception
    {
        // Subsetted metadata pass through unchanged, so the hash_key field is announced only by
        // handleGetDataSetFeaturesCollectionMetadatas.
        return subsettedMetadata;
    }



    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // Private functions: feature modification
    // alterData_xxx()
    // restore_feature()
    //-----------------------------------------------------------------------

    /**
     * Adds the given key to the feature metadata.
     * @param featureResponse the feature to modify
     * @param key the key to add
     */
    protected void alterData_from_string(FeatureResponseVO featureResponse, String key) throws Exception{

        // The same metadata name is used for all four supported feature types; any other feature
        // type makes the method throw before anything is stored.
        if (featureResponse.getFeature() instanceof OceanotronProfileFeatureVO){
            OceanotronProfileFeatureVO profile = (OceanotronProfileFeatureVO) featureResponse.getFeature();
            profile.addToOptionalMetadataMap(indentifier,key);
        }
        else if(featureResponse.getFeature() instanceof OceanotronPointFeatureVO)
        {
            OceanotronPointFeatureVO point = (OceanotronPointFeatureVO) featureResponse.getFeature();
            point.addToOptionalMetadataMap(indentifier,key);
        }
        else if(featureResponse.getFeature() instanceof OceanotronPointSeriesFeatureVO)
        {
            OceanotronPointSeriesFeatureVO point_series = (OceanotronPointSeriesFeatureVO) featureResponse.getFeature();
            point_series.addToOptionalMetadataMap(indentifier,key);
        }
        else if(featureResponse.getFeature() instanceof OceanotronTrajectoryFeatureVO)
        {
            OceanotronTrajectoryFeatureVO trajectory = (OceanotronTrajectoryFeatureVO) featureResponse.getFeature();
            trajectory.addToOptionalMetadataMap(indentifier,key);
        }
        else {
            throw new BusinessTransformationException("The receivied feature data can't be casted.");
        }
        return;
    }

    protected String alterData_computation(FeatureResponseVO data) throws Exception
    {

        // Prepare the general key parameters, then call the sub-method
        // regarding the type of the observation ( see profile, pt series, ...)
        // Those methods proceed the key of the specific type of the observation
        // +
        // Add the key to the current feature
        m_date_ori = new DateTime(1900, 1, 1, 0, 0, 0, 0, DateTimeZone.forID("UTC"));
        m_date_max = new DateTime(3000, 1, 1, 0, 0, 0, 0, DateTimeZone.forID("UTC"));
        // Profiles read these values through the fields, whereas point series and trajectories use
        // their own literals 14 and 9 for point count and slices. Here 14 sample points, 9 value
        // slices and 0.001 degree steps apply.
        m_nb_pts_key= 14;
        m_data_value_slices=9;
        m_pos_accuracy = 0.001;



        // The feature type decides which per-type method builds the key; each one stores the key
        // on the feature and returns it.
        if(data.getFeature() instanceof OceanotronProfileFeatureVO )
            return alterData_profile(data);
        else if (data.getFeature() instanceof OceanotronPointFeatureVO )
            return alterData_point(data);
        else if (data.getFeature() instanceof OceanotronPointSeriesFeatureVO )
            return alterData_pt_series(data);
        else if (data.getFeature() instanceof OceanotronTrajectoryFeatureVO )
            return alterData_traj(data);
        else throw new BusinessTransformationException("The receivied feature data can't be casted.");
    }

    /*
     * @param data the feature to transform
     * @exception Exception
     */
    protected String alterData_profile(FeatureResponseVO data) throws Exception
        {

            // The cast is safe only because alterData_computation dispatches here after its
            // instanceof check.
            OceanotronProfileFeatureVO profile = ((OceanotronProfileFeatureVO) data.getFeature());
            // main parameters of the key
            int nb_pt_profile = m_nb_pts_key;
            // Values come from the fields set in alterData_computation, so this method relies on
            // being called through it.
            int data_value_slices = m_data_value_slices;
            double pos_accuracy = m_pos_accuracy; // degree
            // The depth midpoint is coded in 80 m steps and the depth extent in 160 m steps, both
            // over 0..10000 m.
            double depth_accuracy = 80; // meters
            double depth_max = 10000.0; // meters
            // 240 * 1000 = 240000 ms, so the profile date is coded in 4-minute steps.
            long time_accuracy = 240*1000; // milliseconds
            // k collects one field per add_data_and_field call, as value, maximum and label;
            // get_code_10 then yields the key string.
            HashKey k = new HashKey();
	    // Stays empty until replaced by the computed code, or by the exception message if the try
	    // block fails.
	    String key = "";

            // objects that compute all positions
            DateCompression dateConverter = new DateCompression(m_date_ori, m_date_max, time_accuracy);
            // Longitude is already shifted into 0..360 by get_profile_info; for example -10
            // degrees arrives as 350.
            FltValueToInt lonConverter = new FltValueToInt(0, 360,  pos_accuracy);
            // Range 0..180 because latitude is stored as 90 minus latitude; for example 45 N
            // arrives as 45 and 30 S as 120.
            FltValueToInt latConverter = new FltValueToInt(0, 180,  pos_accuracy);
            FltValueToInt depthmidConverter = new FltValueToInt(0, depth_max,  depth_accuracy);
            FltValueToInt depthareaConverter = new FltValueToInt(0, depth_max,  2*depth_accuracy);
            // Data-shape values are reduced to 9 slices before entering the key.
            NormalisedValueToInt normValConverter = new NormalisedValueToInt(data_value_slices);

            // One helper serves both the point selection and the data-shape computation below.
            Data_analyser c = new Data_analyser();
	    // Any exception inside, including those rewrapped by get_profile_info, ends the
	    // computation; the message then becomes the key and is still stored on the feature.
	    try{
		// Interpretation of the data in the specific object
		get_profile_info(profile);

		// data type, 1 for profile 
		k.add_data_and_field(1, 9, "type of feature");

		// position
		// ---------------------------------------------------------------------
		// longitude
		lonConverter.compute(m_pInfo.lon);
		// Each position field goes in with its converter's maximum.
		k.add_data_and_field(lonConverter.coded_value(), lonConverter.max_value(), "lon");

		// latitude
		latConverter.compute(m_pInfo.lat);
		k.add_data_and_field(latConverter.coded_value(), latConverter.max_value(), "lat");

		// middle of the depthinterval
		depthmidConverter.compute((m_pInfo.z_min + (m_pInfo.z_max-m_pInfo.z_min)/2) );
		// Midpoint of the depth bounds: z_min 5 and z_max 1005 give 5 + 1000/2 = 505 m.
		k.add_data_and_field(depthmidConverter.coded_value(), depthmidConverter.max_value(), "depth middle");

		// date
		dateConverter.compute(m_pInfo.date);
		// Date coded between m_date_ori and m_date_max in 4-minute steps.
		k.add_data_and_field(dateConverter.coded_value(), dateConverter.max_value(), "date");

		// area of the depth interval
		depthareaConverter.compute(m_pInfo.z_max-m_pInfo.z_min);
		// Depth extent: for 5..1005 m the value is 1000 m, coded in 160 m steps.
		k.add_data_and_field(depthareaConverter.coded_value(), depthareaConverter.max_value(), "area (depth)");

		// data values (i.e. temperature, salinity)
		// ---------------------------------------------------------------------
		double[] values;
		// Picks nb_pt_profile (14) points along the depth values, restricted to the
		// used_z_min..used_z_max window.
		Pt_area_storage[] zindexes = c.select_serie_indexes(m_pInfo.depths, m_pInfo.used_z_min, m_pInfo.used_z_max, nb_pt_profile);
		// Combines the selected points across all phenomena; the length of the returned array sets
		// how many data fields follow.
		values = c.compute_pheno_data_shape(zindexes, m_pInfo.mes_values);
		// Each shape value gets its own field, labelled data[0], data[1] and so on, in array
		// order.
		for(int i = 0; i< values.length; i++){
		    normValConverter.compute(values[i]);
		    k.add_data_and_field(normValConverter.coded_value(), normValConverter.max_value(), "data["+Integer.toString(i)+"]");
		}

		// Reached only when every field was added without an exception.
		key = k.get_code_10();
	    }
	    catch(Exception e){
		// The message text replaces the key, so a failed feature still receives a hash_key entry.
		key=e.getLocalizedMessage();
		logger.error("Hash code computation profile error in alterdata() : \n\t"+e.getMessage()+"\n");
	    }

            // finally..
            profile.addToOptionalMetadataMap(indentifier,key);
            // Returns the same string that was stored on the feature.
            return key;
    }

    /**
     * Point features get this fixed text as their key; none of the position or data converters are
     * used.
     */
    protected String alterData_point(FeatureResponseVO data) throws Exception{
        OceanotronPointFeatureVO point = ((OceanotronPointFeatureVO) data.getFeature());
        String key = "point key not done";
        point.addToOptionalMetadataMap(indentifier,key);
	return key;
    }


    /**
     * @param data the feature to transform
     * @exception Exception
     */
    protected String alterData_pt_series(FeatureResponseVO data) throws Exception
        {
            // The cast relies on the instanceof check made in alterData_computation.
            OceanotronPointSeriesFeatureVO point_series = ((OceanotronPointSeriesFeatureVO) data.getFeature());

            // main parameters of the key
            int nb_pt_series = 14;
            // These literals match the values alterData_computation puts in the fields, but this
            // method does not read those two fields.
            int data_value_slices = 9;
            double pos_accuracy = m_pos_accuracy; // degree
            // Depth in 20 m steps; time midpoint in 60 * 60 * 1000 = 3,600,000 ms steps.
            double depth_accuracy = 20; // meters
            double depth_max = 10000.0; // meters
            long time_accuracy = 60 * 60 * 1000; // 1 hour, in millisecond
            // 8030 * 24 * 3600 = 693,792,000 still fits an int, and multiplying by the double
            // 1000.0 gives 693,792,000,000 ms without int overflow.
            double t_max_area = 8030 * 24 * 3600 * 1000.0;

            // objects that compute all positions
            HashKey k = new HashKey();
	    String key = "";
            FltValueToInt lonConverter = new FltValueToInt(0, 360,  pos_accuracy);
            FltValueToInt latConverter = new FltValueToInt(0, 180,  pos_accuracy);
            FltValueToInt depthConverter = new FltValueToInt(0, depth_max,  depth_accuracy);
            // Time midpoint uses the same 1900..3000 range as profile dates, but with hourly
            // steps.
            DateCompression timeMidConverter = new DateCompression(m_date_ori, m_date_max, time_accuracy);
            // The span of the series is coded in 2-hour steps over 0..t_max_area.
            FltValueToInt timeAreaConverter = new FltValueToInt(0, t_max_area,  2*time_accuracy);

            NormalisedValueToInt normValConverter = new NormalisedValueToInt(data_value_slices);

            Data_analyser c = new Data_analyser();

	    try{
		// Interpretation of the data in the specific object
		get_point_series_info(point_series);

		// data type, 3 for point series
		k.add_data_and_field(3, 9, "type of feature");

		// position
		// ---------------------------------------------------------------------
		// longitude
		lonConverter.compute(m_sInfo.lon);
		// Longitude and latitude are coded exactly as for profiles, in 0.001 degree steps.
		k.add_data_and_field(lonConverter.coded_value(), lonConverter.max_value(), "lon");

		// latitude
		latConverter.compute(m_sInfo.lat);
		k.add_data_and_field(latConverter.coded_value(), latConverter.max_value(), "lat");

		// depth
		depthConverter.compute(m_sInfo.depth );
		// The single depth of the series, taken as is from getZ without sign conversion.
		k.add_data_and_field(depthConverter.coded_value(), depthConverter.max_value(), "depth");

		// middle of the time interval
		timeMidConverter.compute(m_sInfo.t_min + (m_sInfo.t_max-m_sInfo.t_min)/2);
                // A fixed maximum is passed for this field in place of
                // timeMidConverter.max_value().
                long  max_value = 999999990L; // fixed maximum of the middle time field
		// The midpoint passed above uses integer division: t_min 0 and t_max 7,200,001 give
		// 3,600,000.
		k.add_data_and_field(timeMidConverter.coded_value(), max_value, "middle time");

		// area of the time interval
		timeAreaConverter.compute(m_sInfo.t_max-m_sInfo.t_min);
		// Span of the series: 30 days are 2,592,000,000 ms, about 360 steps of 2 hours.
		k.add_data_and_field(timeAreaConverter.coded_value(), timeAreaConverter.max_value(), "area (time)");

		// data values (i.e. temperature, salinity)
		// ---------------------------------------------------------------------
		double[] values;
		// Selects 14 points by time within the inner window used_t_min..used_t_max.
		Pt_area_storage[] tindexes = c.select_serie_indexes_t(m_sInfo.ts, m_sInfo.used_t_min, m_sInfo.used_t_max, nb_pt_series);
		// Same data-shape computation as profiles, here over the selected time points.
		values = c.compute_pheno_data_shape(tindexes, m_sInfo.mes_values);

		for(int i = 0; i< values.length; i++){
		    normValConverter.compute(values[i]);
		    k.add_data_and_field(normValConverter.coded_value(), normValConverter.max_value(), "data["+Integer.toString(i)+"]");
		}

		// Reached only when every field was added without an exception.
		key = k.get_code_10();
	    }
	    catch(Exception e){
		// The exception message becomes the key; the error is logged only in debug mode.
		key=e.getLocalizedMessage();
		if(s_debug_on){ logger.error("Hash code computation pt series error in alterdata() : \n\t\t\t\t"+e.toString()+"\n\n"); }
	    }

            // finally..
            point_series.addToOptionalMetadataMap(indentifier,key);
	    // Returns the string that was stored on the feature.
	    return key;
        }


        /**
     * @param data the feature to be modified
     * @exception Exception
     */
        protected String alterData_traj(FeatureResponseVO data) throws Exception
        {
                // moving objects
                OceanotronTrajectoryFeatureVO trajectory = ((OceanotronTrajectoryFeatureVO) data.getFeature());
                // main parameters of the key
                int nb_pt_traj = 14;
                // Literal value; this method does not read m_data_value_slices or m_nb_pts_key.
                int data_value_slices = 9;
                double pos_accuracy = m_pos_accuracy; // degree
                // Averaged depth in 30 m steps; time midpoint in 240,000 ms (4-minute) steps.
                double depth_accuracy = 30; // meters
                double depth_max = 10000.0; // meters
                long time_accuracy = 240*1000; // 4 minutes, in milliseconds

                // objects that compute all positions
                // accuracies for the area of the trajectory in the 3d+t space.
                double pos_accuracy_area = 500000; // meter
                // Cells of 1000 m in depth, giving 11 depth steps over 10000 m.
                double depth_accuracy_area = 1000; // meters
                // Together with the 11 depth steps this caps the count at 11000 cells in
                // trajectory_area.
                long max_nb_squares_xy_area = 1000;
                // 10000 / 1000 = 10, so this is 11. With 1000 squares,
                // max_nb_cubes_xyz_area is 11000.
                long max_nb_steps_z_area = ((long)(depth_max/depth_accuracy_area))+1;
                // Held as a double so trajectory_area divides without integer truncation.
                double max_nb_cubes_xyz_area = max_nb_squares_xy_area * max_nb_steps_z_area;
                // Time extent is measured against hourly padding in trajectory_area.
                long time_accuracy_area = 60*60*1000; // 1 hour, in milliseconds
                DateTime time_max_area_base = new DateTime(3, 1, 1, 0, 0, 0, 0, DateTimeZone.forID("UTC"));
                DateTime zero = new DateTime(0, 1, 1, 0, 0, 0, 0, DateTimeZone.forID("UTC"));
                // Span from year 0 to year 3 UTC in the ISO calendar: 1096 days, with year 0 a
                // leap year, i.e. 94,694,400,000 ms. This is the longest time extent
                // trajectory_area scales against.
                long time_max_area = Math.abs( time_max_area_base.getMillis() - zero.getMillis());
                // The product returned by trajectory_area is spread over this many coded values.
                double max_coded_value_area = 99995;

                // computed keys
                HashKey k = new HashKey();
	        // Stays empty until replaced by the computed code or by an exception message.
	        String key ="";
                // compute converters
                FltValueToInt lonConverter = new FltValueToInt(0,360,  pos_accuracy);
                // Same lon and lat units as the other feature types, produced per location by
                // get_traj_info.
                FltValueToInt latConverter = new FltValueToInt(0,180,  pos_accuracy);
                FltValueToInt depthConverter = new FltValueToInt(0, depth_max,  depth_accuracy);
                // Time midpoint coded in 4-minute steps between 1900 and 3000.
                DateCompression timeConverter = new DateCompression(m_date_ori, m_date_max, time_accuracy);
                // The area fraction from trajectory_area is coded over 99995 values.
                NormalisedValueToInt areaConverter = new NormalisedValueToInt(max_coded_value_area);

                NormalisedValueToInt normValConverter = new NormalisedValueToInt(data_value_slices);
                // Helper used for the time-weighted averages and for point selection and data
                // shape.
                Data_analyser c = new Data_analyser();

		// Any exception, including those rewrapped by get_traj_info and trajectory_area, makes its
		// message the key.
		try{
		    // Must run first: the averages, the area and the point selection below all read
		    // m_tInfo.
		    get_traj_info(trajectory);

		    // data type, 5 for trajectories
		    k.add_data_and_field(5, 9, "type of feature");

		    // position, time and area
		    // ---------------------------------------------------------------------
		    double averaged_lon = c.regular_time_steps_average_angle_t (m_tInfo.lons, 5, m_tInfo.ts, m_tInfo.t_min, m_tInfo.t_max);
		    lonConverter.compute(averaged_lon);
		    k.add_data_and_field(lonConverter.coded_value(), lonConverter.max_value(), "lon average");

		    // Averaged over the same time bounds as longitude, in 90-minus-latitude units.
		    double averaged_lat = c.regular_time_steps_average_dbl_t(m_tInfo.lats, 5, m_tInfo.ts, m_tInfo.t_min, m_tInfo.t_max);
		    latConverter.compute(averaged_lat);
		    k.add_data_and_field(latConverter.coded_value(), latConverter.max_value(), "lat average");

		    // Depths are averaged as stored, since get_traj_info does not change their sign.
		    double averaged_depth = c.regular_time_steps_average_dbl_t(m_tInfo.depths, 
									       5, m_tInfo.ts, m_tInfo.t_min, m_tInfo.t_max);
		    depthConverter.compute(averaged_depth);
		    k.add_data_and_field(depthConverter.coded_value(), depthConverter.max_value(), "depth average");
                    //----------- time
		    timeConverter.compute(m_tInfo.t_min + (m_tInfo.t_max-m_tInfo.t_min)/2);
		    // Coded midpoint of t_min..t_max, the same integer-division midpoint used for point
		    // series.
		    k.add_data_and_field(timeConverter.coded_value(), timeConverter.max_value(), "time average");
		    // Combines the spatial and temporal extents into one fraction, capped at 1 on the
		    // spatial side.
		    double area = trajectory_area(pos_accuracy_area, depth_accuracy_area, max_nb_cubes_xyz_area, time_max_area, time_accuracy_area);
		    areaConverter.compute(area);
		    k.add_data_and_field(areaConverter.coded_value(), areaConverter.max_value(), "area (x y z t)");

		    // data values (i.e. temperature, salinity)
		    // ---------------------------------------------------------------------
		    double[] values;
		    // Selects 14 points by time within the inner window used_t_min..used_t_max.
		    Pt_area_storage[] tindexes = c.select_serie_indexes_t(m_tInfo.ts, m_tInfo.used_t_min, m_tInfo.used_t_max, nb_pt_traj);
		    // Data shape across all phenomena of the trajectory, as for the other types.
		    values = c.compute_pheno_data_shape(tindexes, m_tInfo.mes_values);

		    for(int i = 0; i< values.length; i++){
			normValConverter.compute(values[i]);
			k.add_data_and_field(normValConverter.coded_value(), normValConverter.max_value(), "data["+Integer.toString(i)+"]");
		    }

		    // Reached only when every field was added without an exception.
		    key = k.get_code_10();
		}
		catch(Exception e){
		    // Logged only in debug mode; the message itself is stored as the key.
		    key=e.getLocalizedMessage();
		    if(s_debug_on){ logger.error("Hash code trajectories computation error in alterdata() : \n\t\t\t\t"+e.toString()+"\n\n"); }
		}

                // finally..
                trajectory.addToOptionalMetadataMap(indentifier,key);
		// Returns the string that was stored on the feature.
		return key;
        }






    // Return the area of the 3d+t on which the trajectory crosse.
    protected double trajectory_area(double loc_accuracy, double depth_accuracy, double nb_cubes_xyz, double time_max, double time_accuracy) throws Exception
    {
        // Maps each sample to a grid cell (i, j, k) and counts distinct cells. The count is
        // divided by nb_cubes_xyz and capped at 1, then multiplied by a padded time fraction.
        // Example: 50 cells / 11000 = 0.004545; a 10-day span gives (864,000,000 + 3,600,000) /
        // (94,694,400,000 + 3,600,000) = 0.009162, so the result is about 4.16e-5.
        try{
            // Compute the max time index for this trajectory and the most extreme locations;
            PosToIndex c = new PosToIndex(loc_accuracy, loc_accuracy, depth_accuracy);

            List<int[]> cubes = new ArrayList<int[]>();
            // Loops over the time values and reads lons, lats and depths at the same index, so all
            // four lists need at least as many entries as ts.
            for (int t=0; t<m_tInfo.ts.size(); t++)
            {
                // The casts require Double values; any other value type throws and is rewrapped
                // below.
                double lon = (Double)m_tInfo.lons.get(t).getValue();
                double lat = (Double)m_tInfo.lats.get(t).getValue();
                double z = (Double)m_tInfo.depths.get(t).getValue();
                // Latitude is snapped to its cell row before longitude is converted, so every
                // sample in that row uses the same latitude in x_from_lon.
                double y = Data_analyser.y_from_lat(lat);
                int j = c.j_from_y(y);
                double lat_square = Data_analyser.lat_from_y(c.y_from_j( j ));
                double x = Data_analyser.x_from_lon(lon, lat_square);
                int i = c.i_from_x(x);
                int k = c.k_from_depth(z);
                int[] cube = {i, j, k};

                // Linear search over the cells found so far; only a cell seen for the first time
                // is added, so revisiting a cell does not grow the area.
                boolean contains=false;
                for(int it=0; it<cubes.size(); it++){
                    if ( (cubes.get(it)[0]==i) && (cubes.get(it)[1]==j) && (cubes.get(it)[2]==k) )
                        contains=true;
                }
                if (!contains){
                    cubes.add(cube);
                    if(s_debug_on){ logger.info("added : ( "+i+"/"+c.get_nb_x()+" ," +j+"/"+c.get_nb_y() +" ," + k +"/"+c.get_nb_z()+" ) ; i="+t+"/"+m_tInfo.ts.size()); }
                }
            }

            // Fraction of the maximum cell count covered, capped below.
            double pos_area = (double)cubes.size() / nb_cubes_xyz;
            // the area is limited to 1
            if (pos_area>1) pos_area=1;

            // Uses the metadata bounds t_min and t_max, not the first and last entries of ts.
            double delta_t = m_tInfo.t_max - m_tInfo.t_min;

            // Adding time_accuracy to both sides keeps a zero-length trajectory above zero:
            // 3,600,000 / 94,698,000,000 is about 3.8e-5.
            double time_area = (delta_t+time_accuracy) / (time_max+time_accuracy);
            return time_area*pos_area;
        }
        catch(Exception e){
            // The original exception type is replaced by a plain Exception that keeps its text.
            throw new Exception("trajectory_area : "+e.toString());
        }
    }






    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // Private functions: get_xxx_info, that retrieve informations from the obeservation
    //-----------------------------------------------------------------------

    protected void get_profile_info(OceanotronProfileFeatureVO profile) throws Exception
    {

        // Any failure, including a missing metadata entry or a wrong value type, is rewrapped
        // below with the method name.
        try{
            // A fresh holder on each call, so nothing from the previous feature carries over.
            m_pInfo = new Profile_info();

            DirectPosition pos = profile.getLocation();
            // The location must have exactly two coordinates, read as longitude then latitude.
            if (pos.getDimension()!=2){
                throw new BusinessTransformationException("Error in position dimension");
            }
            m_pInfo.date = profile.getTime();
            if(m_pInfo.date==null){
                throw new BusinessTransformationException("No date for this feature");
            }
            // Example: lon -45 becomes 315; lat 60 becomes 30, and lat -90 becomes 180.
            m_pInfo.lon = (Double) pos.getCoordinate()[0] ;
            m_pInfo.lat = (Double) pos.getCoordinate()[1] ;
            if(m_pInfo.lon < 0) m_pInfo.lon = 360+m_pInfo.lon;
            m_pInfo.lat = 90-m_pInfo.lat;
            // Checked after conversion, so a longitude below -360 or a latitude outside -90..90
            // makes the feature fail.
            if(m_pInfo.lon < 0 ) throw new BusinessTransformationException("Bad input for profile (lon<0)");
            if(m_pInfo.lat < 0 ) throw new BusinessTransformationException("Bad input for profile (lat<0)");
            if(m_pInfo.lon > 360 ) throw new BusinessTransformationException("Bad input for profile (lon>360)");
            if(m_pInfo.lat > 180 ) throw new BusinessTransformationException("Bad input for profile (lon>180)");

            // A composite phenomenon contributes all its standard names; a single one contributes
            // one name.
            Phenomenon tmp = profile.getPhenomenon();
            if (tmp==null){
                throw new BusinessTransformationException("There is no phenomenon for this feature" );
            }
            else if (tmp instanceof CompositePhenomenon){
                m_pInfo.pheno_names = ((CompositePhenomenon)tmp).getPhenomenonsStandardName();}
            else if (tmp instanceof Phenomenon){
                m_pInfo.pheno_names = new ArrayList<String>();
                m_pInfo.pheno_names.add(tmp.getStandardName());}
            else {
                throw new BusinessTransformationException("Error in phenomenon reading");
            }

            m_pInfo.depths = profile.getZValues().getMeasureVOs();

            // A missing entry gives parseDouble a null argument, which throws a
            // NullPointerException that is rewrapped below.
            m_pInfo.z_min = Double.parseDouble(profile.getOptionalMetadataMap().get("z.valid_min"));
            m_pInfo.z_max = Double.parseDouble(profile.getOptionalMetadataMap().get("z.valid_max"));

            // A negative z_max is taken to mean depths are stored as negative numbers. The bounds
            // and every depth are then negated into new MeasureVO objects, so the feature's own z
            // values are not changed.
            if ( m_pInfo.z_max<0 ){
                m_pInfo.z_max=-m_pInfo.z_max;
                m_pInfo.z_min=-m_pInfo.z_min;
                List<MeasureVO> flipped_depths = new ArrayList<MeasureVO>();
                for(int i=0; i<m_pInfo.depths.size(); i++) flipped_depths.add(new MeasureVO((Double)(- (Double)m_pInfo.depths.get(i).getValue()), null, null));
                m_pInfo.depths = flipped_depths;
            }

            // convert the depth_interval if needed
            m_pInfo.used_z_max=0;
            // The window starts as the full bounds and is then narrowed.
            m_pInfo.used_z_min=0;

            m_pInfo.used_z_min = m_pInfo.z_min;
            m_pInfo.used_z_max = m_pInfo.z_max;
            // Examples: 0..2000 m starts at 10; 20..100 m starts at 30; 10.5..11 m keeps 10.5
            // because it does not pass 11 m.
            if ( (m_pInfo.z_min <10 && m_pInfo.z_max >11) ) // the interval crosses 10 meters: start it at 10 meters
                m_pInfo.used_z_min = 10;
            else if ( (m_pInfo.z_min <30 && m_pInfo.z_max >31) )
                m_pInfo.used_z_min = 30;

            // Short windows (under 20 m from the new start) and shallow ones (z_max under 400)
            // keep z_max. Otherwise 500 gives 400, 2000 gives 600 and 5000 gives 4000.
            if ( m_pInfo.z_max - m_pInfo.used_z_min <20 || m_pInfo.z_max<400){
                m_pInfo.used_z_max=m_pInfo.z_max;
            }
            else if ( m_pInfo.z_max <600) { m_pInfo.used_z_max=400;}
            else if ( m_pInfo.z_max <4000){ m_pInfo.used_z_max=600; }
            else { m_pInfo.used_z_max=4000; }

            // get the measured values
            m_pInfo.mes_values = new ArrayList<List<MeasureVO>>();
            // Each phenomenon must have a measures entry under its standard name; the lists stay
            // aligned with pheno_names.
            for (int i =0; i< m_pInfo.pheno_names.size(); i++)
            {
                m_pInfo.mes_values.add(  profile.getMeasures(m_pInfo.pheno_names.get(i)).getMeasureVOs()  );
            }        }
        catch (Exception e)
        {
            // The original exception type is lost; only its text survives in the message.
            throw new Exception("get_profile_info : \n"+e.toString());
        }
    }

    protected void get_point_series_info(OceanotronPointSeriesFeatureVO point_series) throws Exception
    {
        try{
            // Replaced on each call, so data from the previous feature is not reused.
            m_sInfo = new Point_series_infos();

            DirectPosition pos = point_series.getLocation();
            // Exactly two coordinates are required, as for profiles.
            if (pos.getDimension()!=2){
                throw new BusinessTransformationException("Error in position dimension");
            }

            // Same conversion and range checks as for profiles: -45 becomes 315 and latitude 60
            // becomes 30.
            m_sInfo.lon = (Double) pos.getCoordinate()[0] ;
            m_sInfo.lat = (Double) pos.getCoordinate()[1] ;
            if(m_sInfo.lon < 0) m_sInfo.lon = 360+m_sInfo.lon;
            m_sInfo.lat = 90-m_sInfo.lat;
            if(m_sInfo.lon < 0 ) throw new BusinessTransformationException("Bad input for profile (lon<0)");
            if(m_sInfo.lat < 0 ) throw new BusinessTransformationException("Bad input for profile (lat<0)");
            if(m_sInfo.lon > 360 ) throw new BusinessTransformationException("Bad input for profile (lon>360)");
            if(m_sInfo.lat > 180 ) throw new BusinessTransformationException("Bad input for profile (lon>180)");

            // Single depth for the whole series, kept with its original sign.
            m_sInfo.depth = point_series.getZ();

            // Missing or non-numeric entries make parseLong throw, which is rewrapped below.
            m_sInfo.t_min = Long.parseLong(point_series.getOptionalMetadataMap().get("t.valid_min"));
            m_sInfo.t_max = Long.parseLong(point_series.getOptionalMetadataMap().get("t.valid_max"));

            // Integer division: t_min 0 and t_max 1,000,000 give a margin of 100,000, so the
            // window is 100,000..900,000.
            long margin = (m_sInfo.t_max - m_sInfo.t_min)/10;

            m_sInfo.used_t_min = m_sInfo.t_min + margin;
            m_sInfo.used_t_max = m_sInfo.t_max - margin;

            // Time values used to select the sampled points.
            m_sInfo.ts = point_series.getTimeValues().getMeasureVOs();

            // Same phenomenon handling as for profiles.
            Phenomenon tmp = point_series.getPhenomenon();
            if (tmp == null){
                throw new BusinessTransformationException("There is no phenomenon for this feature" );
            }
            else{
                if (tmp instanceof CompositePhenomenon){
                    m_sInfo.pheno_names = ((CompositePhenomenon)tmp).getPhenomenonsStandardName();
                }
                else if (tmp instanceof Phenomenon){
                    m_sInfo.pheno_names = new ArrayList<String>();
                    m_sInfo.pheno_names.add(tmp.getStandardName());
                }
                else {
                    throw new BusinessTransformationException("Error in phenomenon reading");
                }
            }

            // One measures list per phenomenon name, in the same order.
            m_sInfo.mes_values = new ArrayList<List<MeasureVO>>();

            for (int i =0; i< m_sInfo.pheno_names.size(); i++){
                m_sInfo.mes_values.add(  point_series.getMeasures(m_sInfo.pheno_names.get(i)).getMeasureVOs()  );
            }
        }
        catch (Exception e)
        {
            // Rewrapped with the method name so the caller's log shows where it failed.
            throw new Exception("get_point_series_info : \n"+e.toString());
        }
    }


    protected void get_traj_info(OceanotronTrajectoryFeatureVO trajectory) throws Exception
    {
        try{
            // Replaced on each call; trajectory_area reads the result of the latest call.
            m_tInfo = new Traj_info();

            // get the usefull values and check inputs
            //----------------------------------------------------------------
            int size = trajectory.getLocationValues().getMeasureVOs().size();

            // Convert lon and lat from degrees to my own units
            // lon from -180,180 to 0,360
            // lat from bottom to top to 180,0
            m_tInfo.lons = new ArrayList<MeasureVO>();
            m_tInfo.lats = new ArrayList<MeasureVO>();
            // Each location value must be a DirectPosition; its first two coordinates are
            // converted and checked like a profile position, so -45 becomes 315 and latitude 60
            // becomes 30.
            for(int i=0; i< size; i++){
                double[] pos = ((DirectPosition) trajectory.getLocationValues().getMeasureVOs().get(i).getValue()).getCoordinate();
                Double lon = pos[0];
                Double lat = pos[1];
                if(lon < 0) lon = 360+lon;
                lat = 90-lat;
                if(lon < 0 ) throw new BusinessTransformationException("Bad input for profile (lon<0)");
                if(lat < 0 ) throw new BusinessTransformationException("Bad input for profile (lat<0)");
                if(lon > 360 ) throw new BusinessTransformationException("Bad input for profile (lon>360)");
                if(lat > 180 ) throw new BusinessTransformationException("Bad input for profile (lon>180)");
                // New MeasureVO objects hold the converted values, so the trajectory's own
                // location values are left unchanged.
                m_tInfo.lons.add(new MeasureVO(lon, null, null));
                m_tInfo.lats.add(new MeasureVO(lat, null, null));
            }

            // Depths are used with their original sign, unlike the profile path.
            m_tInfo.depths = trajectory.getZValues().getMeasureVOs();

            m_tInfo.ts = trajectory.getTimeValues().getMeasureVOs();

            // Same millisecond bounds as point series; missing entries make parseLong throw.
            m_tInfo.t_min = Long.parseLong(trajectory.getOptionalMetadataMap().get("t.valid_min"));
            m_tInfo.t_max = Long.parseLong(trajectory.getOptionalMetadataMap().get("t.valid_max"));

            // A tenth of the span is cut from each end, using integer division.
            long margin = (m_tInfo.t_max - m_tInfo.t_min)/10;

            m_tInfo.used_t_min = m_tInfo.t_min + margin;
            m_tInfo.used_t_max = m_tInfo.t_max - margin;


            // A "NaN" entry parses to NaN, which is then set to 0; negative values are shifted by
            // 360 into the 0..360 range.
            m_tInfo.lon_min = Double.parseDouble( trajectory.getOptionalMetadataMap().get("x.valid_min") );// these double are somewjhere between -180 and 180 !!
            m_tInfo.lon_max = Double.parseDouble( trajectory.getOptionalMetadataMap().get("x.valid_max") );

            if(Double.isNaN(m_tInfo.lon_min)) m_tInfo.lon_min=0;
            if(Double.isNaN(m_tInfo.lon_max)) m_tInfo.lon_max=0;

            if (m_tInfo.lon_min<0) m_tInfo.lon_min= 360+m_tInfo.lon_min;
            if (m_tInfo.lon_max<0) m_tInfo.lon_max= 360+m_tInfo.lon_max;

            // After NaN replacement these go through the 90-minus conversion, so a NaN bound ends
            // up as 90.
            m_tInfo.lat_min = Double.parseDouble( trajectory.getOptionalMetadataMap().get("y.valid_min") );
            m_tInfo.lat_max = Double.parseDouble( trajectory.getOptionalMetadataMap().get("y.valid_max") );

            if(Double.isNaN(m_tInfo.lat_min)) m_tInfo.lat_min=0;
            if(Double.isNaN(m_tInfo.lat_max)) m_tInfo.lat_max=0;

            m_tInfo.lat_min = 90-m_tInfo.lat_min;
            m_tInfo.lat_max = 90-m_tInfo.lat_max;

            // Depth bounds are kept as read, with NaN replaced by 0.
            m_tInfo.depth_min = Double.parseDouble( trajectory.getOptionalMetadataMap().get("z.valid_min") );
            m_tInfo.depth_max = Double.parseDouble( trajectory.getOptionalMetadataMap().get("z.valid_max") );

            if(Double.isNaN(m_tInfo.depth_min)) m_tInfo.depth_min=0;
            if(Double.isNaN(m_tInfo.depth_max)) m_tInfo.depth_max=0;

            // Same phenomenon handling as for profiles and point series.
            Phenomenon tmp = trajectory.getPhenomenon();
            if (tmp==null){
                throw new BusinessTransformationException("There is no phenomenon for this feature" );
            }
            else{
                if (tmp instanceof CompositePhenomenon){
                    m_tInfo.pheno_names = ((CompositePhenomenon)tmp).getPhenomenonsStandardName();}
                else if (tmp instanceof Phenomenon){
                    m_tInfo.pheno_names = new ArrayList<String>();
                    m_tInfo.pheno_names.add(tmp.getStandardName());}
                else {
                    throw new BusinessTransformationException("Error in phenomenon reading");  }
            }

            // One measures list per phenomenon name, in the same order.
            m_tInfo.mes_values = new ArrayList<List<MeasureVO>>();
            for (int i =0; i< m_tInfo.pheno_names.size(); i++){
                m_tInfo.mes_values.add(  trajectory.getMeasures(m_tInfo.pheno_names.get(i)).getMeasureVOs()  );
            }
        }
        catch (Exception e)
        {
            // Rewrapped with the method name, as in the other get_xxx_info methods.
            throw new Exception("get_traj_info : \n"+e.toString());
        }
    }

    











    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // AVAILABLE FUNCTIONS FOR CERTAIN CASES
    //-----------------------------------------------------------------------
    protected static double depthConv(double p, double lat){
        // conversion from pressure to depth at the given latitude
        double x = Math.sin(lat/57.29578);
        // x becomes the squared sine of the latitude, after dividing by 57.29578 to turn degrees
        // into radians.
        x = x*x;
        // gr is gravity depending on latitude through x, plus a small term that grows with p.
        double gr=9.780318*(1.0+(5.2788e-3+2.36e-5*x)*x) + 1.092e-6*p;
        // Polynomial in p evaluated in nested (Horner) form, then divided by gr on the next line.
        double depthConv = (((-1.82e-15*p+2.279e-10)*p-2.2512e-5)*p + 9.72659)*p;
        depthConv = depthConv/gr;
        return depthConv;
    }











    //---------------------------------------------------------------
    //---------------------------------------------------------------
    //---------------------------------------------------------------
    //---------------------------------------------------------------
    // Feature restoration
    protected void restore_feature(FeatureResponseVO data){
        // deleting phenomenon of FeatureResponseVO
        if(m_delete_phenomenon_at_end){

        }

        // Profile features read m_measures_names_to_restore_at_end, so that list must be assigned
        // before this is called with a profile.
        if (data.getFeature() instanceof OceanotronProfileFeatureVO ){
            for(int i=0; i< m_measures_names_to_restore_at_end.size(); i++){

            }
        }
        else if (data.getFeature() instanceof OceanotronPointFeatureVO){

        }
        else if (data.getFeature() instanceof OceanotronPointSeriesFeatureVO ){

        }
        else if (data.getFeature() instanceof OceanotronTrajectoryFeatureVO ){

        }
    }

}
