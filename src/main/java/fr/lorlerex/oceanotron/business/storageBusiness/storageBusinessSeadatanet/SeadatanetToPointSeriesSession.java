/*
 * Serves point-series features and metadata to the storage-unit framework by delegating to a cache
 * manager kept in a rack under the DATASET_ID parameter. setParameters supplies the map, and
 * reload builds a manager from it and stores it in the rack. A cache must be registered under that
 * id before handleInitQuery runs, or it throws. handleInitQuery builds a converter over the
 * cache's reader and gets the list of feature indexes that match the query.
 * handleGetNextFeatureFromBusinessUnit then walks that list with the featureNumber cursor through
 * getNext, skipping entries whose feature comes back null.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet;

import fr.lorlerex.oceanotron.business.storageBusiness.AbstractStorageUnitSession;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.converters.ODVToPointSeriesFeatureVOConverter;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.cache.SeadatanetCacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.cache.SeadatanetCacheManagerRack;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SeadatanetToPointSeriesSession extends AbstractStorageUnitSession implements SeadatanetToPointSeries {

	private static final long serialVersionUID = 8618365995267366225L;

    /** Logger for this class. */
    private Log logger = LogFactory.getLog(SeadatanetToPointSeriesSession.class);

    
    /**
     * Set by setParameters and read through getParameter. DATASET_ID keys every rack lookup, and
     * reload passes the whole map to the cache manager.
     */
    protected Map<String, String> parameters;

    private static final String DATASET_ID_PARAMETER = "DATASET_ID";
    private static final String EXTERNAL_DOCUMENTATION_PARAMETER = "EXTERNAL_DOCUMENTATION";

    /**
     * Criteria names that CodeVO gives for the x, y, z and t axes of the POINTSERIES feature type.
     */
    public static final String X_NAME = CodeVO.spatioTempCode.x.getCriteriaName(FeatureType.POINTSERIES);
    public static final String Y_NAME = CodeVO.spatioTempCode.y.getCriteriaName(FeatureType.POINTSERIES);
    public static final String Z_NAME = CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.POINTSERIES);
    public static final String T_NAME = CodeVO.spatioTempCode.t.getCriteriaName(FeatureType.POINTSERIES);

    
    
    /**
     * Holds the manager that reload stores; every handler looks it up by DATASET_ID.
     */
    protected SeadatanetCacheManagerRack myCacheRack;

    private int nbFeaturesToReturn;

    private int featureNb;
    
    /**
     * parameters stays null until setParameters is called, so a reload before that makes
     * getParameter return null, fails on toString and is only logged.
     */
    public SeadatanetToPointSeriesSession() {
        this.featureNb=0;
        this.myCacheRack = SeadatanetCacheManagerRack.getInstance();
    }
    /**
     * Builds a fresh cache manager and replaces the rack entry for DATASET_ID. Any exception is
     * logged and swallowed, including a missing DATASET_ID, so the rack keeps its previous entry
     * or none.
     */
    public void reload(boolean firstLaunch){
        logger.debug( "reload " );
        
        try {
            SeadatanetCacheManager myCacheManager = new SeadatanetCacheManager(getParameter(DATASET_ID_PARAMETER).toString(),getParameters(),FeatureType.POINTSERIES);
            // init runs before put, so a manager whose init throws is not stored.
            myCacheManager.init( firstLaunch );
            this.myCacheRack.put(getParameter(DATASET_ID_PARAMETER) , myCacheManager);
        } catch (Exception e) {
            logger.error("Cache initialisation failed for dataset " + getParameter(DATASET_ID_PARAMETER), e);
        }
    }
    
    /**
     * Cursor into featuresIndex. Starting at -1 makes the first loop step read index 0.
     */
    protected int featureNumber = -1;
    /**
     * Holds integer feature numbers as strings, parsed with Integer.valueOf in getNext. It is null
     * until handleInitQuery runs.
     */
    protected List<String> featuresIndex = null;

    /**
     * Built for each query over the cache's reader and passed to both getFeaturesIndexes and
     * getFeature.
     */
    private  ODVToPointSeriesFeatureVOConverter converter;

    protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception{
        logger.debug(simpleQuery.toString());
        //récupérer cache
        final SeadatanetCacheManager sdnCache = this.myCacheRack.get(getParameter(DATASET_ID_PARAMETER));
        // Fails fast with a message pointing to reload, because reload only logs its own failures.
        if (sdnCache == null) throw new IllegalStateException("No cache registered for dataset " + getParameter(DATASET_ID_PARAMETER) + "; see reload errors in the log");
        this.converter= new ODVToPointSeriesFeatureVOConverter(sdnCache.getReader());
        sdnCache.initSubsettedDatasetFeatureCollectionMetadata();
        this.nbFeaturesToReturn=sdnCache.getStationsNb();
        this.featuresIndex = new ArrayList<String>();
        // The cache decides which features match the query. This list drives the iteration, and
        // the query itself is returned unchanged.
        featuresIndex=sdnCache.getFeaturesIndexes(converter,simpleQuery);
        return simpleQuery;
    }

    protected FeatureResponseVO  handleGetNextFeatureFromBusinessUnit( Map parameters,FeatureResponseVO featureResponse ) throws Exception {
        //récupérer
        final SeadatanetCacheManager sdnCache = this.myCacheRack.get(getParameter(DATASET_ID_PARAMETER));

        
        // Example: with featuresIndex ["4","7","9"] and featureNumber -1, if feature 4 comes back
        // null and feature 7 is found, the loop stops at featureNumber 1 with status OK. The next
        // call resumes at index 2.
        featureResponse.setStatus(Status.WAITING);
        while(featureResponse.getStatus() == Status.WAITING && featureResponse.getFeature()==null && this.featureNumber<this.featuresIndex.size()-1)
        {
            this.featureNumber++;
            featureResponse =this.getNext(featureResponse,this.featureNumber);
        }
        // Reached with no feature when the list is exhausted, when every remaining entry gave
        // null, or at once when the list is empty.
        if(featureResponse.getFeature()==null) featureResponse.setStatus(Status.COMPLETED);
        return featureResponse;
    }

    public FeatureResponseVO getNext(FeatureResponseVO featureResponse,int implFeatureNumber) throws Exception{
        // Moves the cursor to the requested position, so a later
        // handleGetNextFeatureFromBusinessUnit continues after it.
        this.featureNumber=implFeatureNumber;
        if(featureResponse==null) featureResponse= new FeatureResponseVO();
        final SeadatanetCacheManager sdnCache = this.myCacheRack.get(getParameter(DATASET_ID_PARAMETER));
        // Throws IndexOutOfBoundsException for a position outside the list and
        // NumberFormatException for a non-numeric entry.
        AbstractFeature featureTmp = sdnCache.getFeature(this.converter,Integer.valueOf(this.featuresIndex.get(this.featureNumber)));
        // A null feature is reported as WAITING, which the calling loop treats as a signal to try
        // the next entry.
        if(featureTmp==null) featureResponse.setStatus(Status.WAITING);
        else featureResponse.setStatus(Status.OK);
        featureResponse.setFeature(featureTmp);
        return featureResponse;
    }
    
    protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata ) throws Exception {
        // The argument is ignored and the answer comes from the cache manager. A null rack entry
        // here throws NullPointerException.
        return this.myCacheRack.get(getParameter(DATASET_ID_PARAMETER)).getDatasetFeatureCollectionMetadata() ;
    }

    protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata ) throws Exception {
          // As above, the passed object is ignored and the cached subsetted metadata is returned
          // instead.
          return this.myCacheRack.get(getParameter(DATASET_ID_PARAMETER)).getSubsettedDatasetFeatureCollectionMetadata();
      }

    @Override
    public void setParameters( Map<String, String> parameters ) throws Exception {
        this.parameters = parameters;
    }

    public String getParameter(String parameterName) {
        // Returns null both when no map has been set and when the key is absent.
        return (getParameters() != null) ? getParameters().get(parameterName) : null;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

}
