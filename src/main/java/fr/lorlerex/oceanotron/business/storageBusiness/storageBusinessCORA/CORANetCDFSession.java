/*
 * Abstract CORA session that turns a query into a list of feature ids from the shared cache
 * manager, then hands those ids one at a time to the subclass's getNext. handleInitQuery has to
 * run before any pull. It fills the criteria fields, lets the subclass decide whether NetCDF files
 * are needed, fetches the id list, resets the cursor, prepares the statement and seeds the
 * subsetted metadata. Each pull consumes one id. Once the ids run out, the readers opened for the
 * query are closed and COMPLETED is answered.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import fr.lorlerex.oceanotron.business.storageBusiness.AbstractStorageUnitSession;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORACacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers.CORANetcdfReader;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Base of the CORA sessions. The cache managers built by reload are shared by every session
 * through the static rack, keyed by DATASET_ID; the query state (criteria, feature ids, readers,
 * subsetted metadata) belongs to one session.
 */
public abstract class CORANetCDFSession extends AbstractStorageUnitSession {

    private static final long serialVersionUID = 1L;

    /**
     * Every lookup uses the session's DATASET_ID parameter, so a session whose dataset has no
     * entry gets null from get.
     */
    protected static final Map<String, CORACacheManager> myCacheRack = new HashMap<String, CORACacheManager>();

    protected Map<String, String> parameters;

    /**
     * Copy of the query's selection, extended in handleInitQuery with the phenomena named by value
     * criteria.
     */
    protected List<String> selectedParametersCriteria;
    protected List<CriteriaSetVO> spatiotemporalCriteria;
    protected List<CriteriaSetVO> valuesMeasuresCriteria;
    /**
     * Value criteria grouped by criteria short name, built fresh for each query.
     */
    protected Map<String, List<CriteriaSetVO>> valuesMeasuresCriteriaMap;
    /**
     * Set by the subclass in computeIfIsNetcdfNeeded.
     */
    protected boolean isNetcdfNeeded;

    /**
     * Ids returned by the cache manager for the current query; featureNumber is the position of
     * the next id to serve and is reset to 0 by handleInitQuery.
     */
    protected List<Integer> featuresIndex;
    protected int featureNumber = 0;
    /**
     * Statement from the cache manager's prepareStatementForQuery, replaced at each
     * handleInitQuery.
     */
    protected PreparedStatement stmt;

    /**
     * At the end of the iteration this reader is closed on its own only when it is not also held
     * in myReadersRack, so no reader is closed twice.
     */
    protected CORANetcdfReader coraReader;
    /**
     * Every reader in this map is closed and the map emptied once the ids are exhausted.
     */
    protected Map<String, CORANetcdfReader> myReadersRack = new HashMap<String, CORANetcdfReader>();
    protected SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata;

    public abstract void computeIfIsNetcdfNeeded(CORACacheManager storageUnit);

    protected abstract CORANetcdfReader getCoraReader(String netcdfFilename);

    protected abstract FeatureType getFeatureType();

    /**
     * Receives one id from featuresIndex, and its answer is returned to the caller unchanged.
     */
    public abstract FeatureResponseVO getNext(FeatureResponseVO featureResponse, int featureID) throws Exception;

    /**
     * Null when no parameter map is set, as well as when the name is absent.
     */
    public String getParameter(String parameterName) {
        return getParameters() != null ? getParameters().get(parameterName) : null;
    }

    protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception {
        CORACacheManager cacheManager = myCacheRack.get(getParameter("DATASET_ID"));
        // Copied because phenomena from value criteria are appended below, which leaves the
        // query's own list unchanged.
        selectedParametersCriteria = new ArrayList<String>(simpleQuery.getSelectedParametersCriteria());
        spatiotemporalCriteria = simpleQuery.getSpatiotemporalCriteria();
        valuesMeasuresCriteria = simpleQuery.getValuesMeasuresCriteria();
        // Every selected phenomenon has an entry, empty when no value criterion names it; the
        // phenomena of the value criteria are read too, as if selected.
        valuesMeasuresCriteriaMap = new HashMap<String, List<CriteriaSetVO>>();
        for (String criteriaName : selectedParametersCriteria) {
            if (CoraTools.isPhenomenon(criteriaName)) {
                valuesMeasuresCriteriaMap.put(CodeVO.getCriteriaShortName(criteriaName), new ArrayList<CriteriaSetVO>());
            }
        }
        for (CriteriaSetVO crit : valuesMeasuresCriteria) {
            // A criterion is added to the list for its short name, creating that list if needed;
            // for example, two criteria on the same phenomenon end up together in one list.
            valuesMeasuresCriteriaMap.computeIfAbsent(CodeVO.getCriteriaShortName(crit.getCriteriaName()),
                    k -> new ArrayList<CriteriaSetVO>()).add(crit);
            // The contains check keeps a phenomenon named by several criteria from being appended
            // more than once.
            if (CoraTools.isPhenomenon(crit.getCriteriaName()) && !selectedParametersCriteria.contains(crit.getCriteriaName())) {
                selectedParametersCriteria.add(crit.getCriteriaName());
            }
        }
        // Called only after every criteria field is filled, so the subclass can read those fields
        // along with the cache manager.
        computeIfIsNetcdfNeeded(cacheManager);
        // The id list is built from the extended selection, not from the query's original one.
        featuresIndex = cacheManager.getIDListFromQuery(simpleQuery.getIdCriteria(), selectedParametersCriteria,
                valuesMeasuresCriteria, spatiotemporalCriteria);
        // Resetting the cursor makes a new query start from its first id.
        featureNumber = 0;
        stmt = cacheManager.prepareStatementForQuery();
        // Every query gets new subsetted metadata built from the dataset metadata; it is what
        // handleGetSubsettedFeaturesCollectionMetadatas returns.
        subsettedDataSetMetadata = initSubsettedMetadata(cacheManager.getDataSetMetadata());
        return simpleQuery;
    }

    /**
     * Starts with no feature, NaN X/Y/Z ranges and a time range inverted around the 9999-01-01
     * placeholder, so the first kept feature sets every bound.
     */
    private SubsettedFeatureCollectionMetadataVO initSubsettedMetadata(DataSetFeatureCollectionMetadataVO dataSetMetadata) {
        SubsettedFeatureCollectionMetadataVO subsetted = new SubsettedFeatureCollectionMetadataVO();
        subsetted.setDataSetName(dataSetMetadata.getDataSetName());
        subsetted.setFeatureType(dataSetMetadata.getFeatureType());
        subsetted.setExternalDocumentation(dataSetMetadata.getExternalDocumentation());
        subsetted.setQualityProtocol(dataSetMetadata.getQualityProtocol());
        subsetted.setThesaurus(dataSetMetadata.getThesaurus());
        subsetted.setSpatioTemporalParameterCRSs(dataSetMetadata.getSpatioTemporalParameterCRSs());
        subsetted.setNumberOfFeatures(0);
        subsetted.setNumberOfFeaturesInPage(0);
        // Empty maps, to be filled as features are served.
        subsetted.setOptionalMetadataMap(new LinkedHashMap<String, Object>());
        subsetted.setOceanicParameterRanges(new LinkedHashMap<String, ParameterRangeVO>());
        Map<SpatioTemporalAxisNames, ParameterRangeVO> ranges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        ranges.put(SpatioTemporalAxisNames.X, new ParameterRangeVO(Double.NaN, Double.NaN));
        ranges.put(SpatioTemporalAxisNames.Y, new ParameterRangeVO(Double.NaN, Double.NaN));
        ranges.put(SpatioTemporalAxisNames.Z, new ParameterRangeVO(Double.NaN, Double.NaN));
        ranges.put(SpatioTemporalAxisNames.T, new ParameterRangeVO(new DateTime(253370764800000L), new DateTime(-377705116800000L)));
        subsetted.setSpatioTemporalParameterRanges(ranges);
        return subsetted;
    }

    protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception {
        // The argument is ignored; the answer is the cache manager's metadata for this session's
        // DATASET_ID.
        return myCacheRack.get(getParameter("DATASET_ID")).getDataSetMetadata();
    }

    /**
     * Reads the next feature id; WAITING (filtered out) makes the chain ask again. After the last
     * id, every reader is closed and COMPLETED is answered.
     */
    protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
            throws Exception {
        // A caller may pass null; in that case a new response object carries the result.
        if (featureResponse == null) {
            featureResponse = new FeatureResponseVO();
        }
        if (featureNumber < featuresIndex.size()) {
            // Post-increment consumes the id. With featuresIndex [12003, 12004], the first call
            // passes 12003 and leaves featureNumber at 1.
            return getNext(featureResponse, featuresIndex.get(featureNumber++));
        }
        // Reached once every id has been served, and again on any later call, since the cursor
        // stays at the end.
        if (coraReader != null && !myReadersRack.containsValue(coraReader)) {
            coraReader.close();
            coraReader = null;
        }
        for (CORANetcdfReader reader : myReadersRack.values()) {
            reader.close();
        }
        // Clearing the rack means a later call has nothing left to close again.
        myReadersRack.clear();
        featureResponse.setFeature(null);
        featureResponse.setStatus(Status.COMPLETED);
        return featureResponse;
    }

    protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception {
        // Null until handleInitQuery has run once.
        return subsettedDataSetMetadata;
    }
}
