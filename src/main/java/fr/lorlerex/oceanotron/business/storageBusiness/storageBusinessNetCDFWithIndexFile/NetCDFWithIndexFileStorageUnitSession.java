/*
 * Abstract template for sessions that serve profiles, trajectories, points or point series from
 * NetCDF files listed in an index. The subclass starts a query with getBaseIndexes, which reads
 * the criteria and returns candidate entries, and then fills featuresIndex. Each
 * handleGetNextFeatureFromBusinessUnit call walks that list through getFeature. getFeature opens
 * the entry's file only when NetCDF data is needed, builds the feature through the subclass hooks,
 * and drops it when it fails a phenomenon list criterion. The nc and ncFileName pair is the one
 * open file: it is reused while consecutive entries share a file and closed on a new query, on a
 * failure and at the end.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.AbstractStorageUnitSession;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetCDFFileType;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.StorageUnitCacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.StorageUnitCacheManagersRack;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronTrajectoryFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.opengis.referencing.crs.SingleCRS;

/**
 * Base of the sessions that serve features indexed from NetCDF files listed in an index file. The
 * storage unit (a StorageUnitCacheManager kept in the rack under DATASET_ID) holds the index; a
 * query selects index entries (getBaseIndexes, then the session's own filter in handleInitQuery),
 * and each pull reads the next entry's file: light feature and attributes, then, when NetCDF values
 * are needed, its compliant levels and records through the hooks of the subclass.
 * featureType: 0 profile, 1 trajectory, 2 point, 3 point series.
 */
public abstract class NetCDFWithIndexFileStorageUnitSession extends AbstractStorageUnitSession {

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(NetCDFWithIndexFileStorageUnitSession.class);

    /**
     * Returned by getNumericValue for a variable missing from the file; isDefaultValue treats NaN
     * as a default value.
     */
    protected static final Double NUMERIC_FILL_VALUE = Double.NaN;

    /**
     * Compared ignoring case with the string form of values that do not parse as numbers.
     */
    private static final String CHAR_FILL_VALUE = " ";

    protected StorageUnitCacheManagersRack suRack = StorageUnitCacheManagersRack.getInstance();

    /**
     * Must be set by the subclass before getBaseIndexes, which reads its measure list and index
     * queries.
     */
    protected StorageUnitCacheManager myStorageUnit;

    /**
     * Entries of the current query, served by position through featureNumber.
     */
    protected List<FeatureIndexEntity> featuresIndex = new ArrayList<FeatureIndexEntity>();

    protected List<String> idCriteria;
    protected List<String> selectedParametersCriteria;
    /**
     * Session copies of the spatiotemporal criteria; getBaseIndexes changes a time value here to
     * epoch milliseconds as a double.
     */
    protected List<CriteriaSetVO> spatiotemporalCriteria;
    protected List<CriteriaSetVO> valuesMeasuresCriteria;

    /** file of the current feature, open while features of the same file follow each other */
    protected OceanSiteNetCDFUtilities nc;
    /**
     * Name of the file nc reads, compared with each entry's file name to decide whether nc can be
     * reused.
     */
    private String ncFileName;

    /** false when the query needs nothing but the index (no record, no feature metadata) */
    protected boolean isNetcdfNeeded = true;

    /**
     * Picks the feature class in getLightFeature: 0, 1 and 2 select one class each, and any other
     * value gives a point series.
     */
    private final int featureType;
    /**
     * paramNames from the last getBaseIndexes; these names are read as records even when they are
     * not record value criteria.
     */
    private List<String> recordParamNames = new ArrayList<String>();
    private int featureNumber = 0;

    private DataSetFeatureCollectionMetadataVO dataSetMetadataResult;
    private SubsettedFeatureCollectionMetadataVO subsettedMetadataResult;

    public NetCDFWithIndexFileStorageUnitSession(int featureType) {
        this.featureType = featureType;
    }

    // ---- hooks of the sessions

    protected abstract String getPhenomenonAuthorityProperty();

    /**
     * Called for every feature served; an exception thrown from it is only logged at debug level.
     */
    public abstract void updateSubsettedMetadata(AbstractFeature feature, FeatureIndexEntity featureIndex);

    /**
     * Levels left after the spatiotemporal criteria; getFeatureWithRecords then tests the values
     * of each one.
     */
    public abstract List<Integer> getCompliantLevelList(OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex,
            List<CriteriaSetVO> spatiotemporalCriteria, Log logger);

    /**
     * Names tested against each feature.phenomenon_list value criterion in getFeature.
     */
    public abstract List<String> getPhenomenonsNames(AbstractFeature feature, FeatureIndexEntity featureIndex);

    /**
     * Receives the record map built by getFeatureWithRecords, and only for features that are kept.
     */
    protected abstract void finalizeFeatureWithRecords(AbstractFeature feature, Map<String, RecordVO> featureRecordVOs);

    /** Reads the values of one level into values; true when every record value read is NaN. */
    protected abstract boolean getFeatureWithRecordsMeasureValue(OceanSiteNetCDFUtilities nc,
            FeatureIndexEntity featureIndex, Integer levelIndex, List<String> selectedParametersCriteria,
            HashMap<String, Object> values);

    /**
     * Metadata values of one measure, for the names listed in metadatasNameList.
     */
    protected abstract List<Object> getFeatureWithRecordsMeasureMetadatas(OceanSiteNetCDFUtilities nc,
            FeatureIndexEntity featureIndex, Log logger, Integer levelIndex, ArrayList<String> metadatasNameList,
            String criteriaName);

    /**
     * Called once for each record that got at least one measure, with the map later given to
     * finalizeFeatureWithRecords.
     */
    protected abstract void getFeatureWithRecordsSpatioTemporalParameters(AbstractFeature feature,
            OceanSiteNetCDFUtilities nc, Log logger, Map<String, RecordVO> featureRecordVOs, String criteriaName,
            RecordVO recordVO);

    /** Selected criteria that are not records of this feature type. */
    protected abstract String[] getCriteriaToExclude();

    /**
     * When this throws either checked exception, getFeature logs a warning and skips the entry.
     */
    protected abstract OceanSiteNetCDFUtilities getNewOceanSiteNetCDFUtilities(String fileName)
            throws IOException, NetcdfFileException;

    /** Throws when the open file no longer holds the indexed feature. */
    protected abstract void testIsFeaturePresent(FeatureIndexEntity featureIndex);

    /**
     * Called for every entry that reaches it, even when isNetcdfNeeded is false and no file is
     * open.
     */
    protected abstract AbstractFeature getLightFeatureWithAttribute(FeatureIndexEntity featureIndex) throws Exception;

    /**
     * Set to true at the start of each getFeatureWithRecords.
     */
    protected abstract void setValidRangesToBeCalculed(boolean val);

    /**
     * Decides, after the records are built, whether the feature is dropped.
     */
    protected abstract boolean atLeastOneLevelCompliant(AbstractFeature feature);

    // ---- accessors

    public DataSetFeatureCollectionMetadataVO getDataSetMetadataResult() {
        return dataSetMetadataResult;
    }

    public void setDataSetMetadataResult(DataSetFeatureCollectionMetadataVO dataSetMetadataResult) {
        this.dataSetMetadataResult = dataSetMetadataResult;
    }

    public SubsettedFeatureCollectionMetadataVO getSubsettedMetadataResult() {
        return subsettedMetadataResult;
    }

    public void setSubsettedMetadataResult(SubsettedFeatureCollectionMetadataVO subsettedMetadataResult) {
        this.subsettedMetadataResult = subsettedMetadataResult;
    }

    /**
     * Null when no parameter map is set, as well as when the name is absent.
     */
    protected String getParameter(String parameterName) {
        return getParameters() != null ? getParameters().get(parameterName) : null;
    }

    // ---- template methods

    /**
     * Reads the query into the criteria lists and selects the index entries of the storage unit.
     * No selected parameter means every measure of the dataset. paramNames are always projected;
     * time criteria (tName) are turned into epoch milliseconds, the form the sessions compare.
     */
    protected List<FeatureIndexEntity> getBaseIndexes(QueryVO simpleQuery, NetCDFFileType fileType, String[] paramNames,
            String tName) {
        // Closing here stops a file left open by the previous query from being reused or leaked.
        closeFile();
        featureNumber = 0;
        idCriteria = simpleQuery.getIdCriteria();
        valuesMeasuresCriteria = simpleQuery.getValuesMeasuresCriteria();
        // Copied because paramNames are appended below, which leaves the query's own list
        // unchanged.
        selectedParametersCriteria = new ArrayList<String>(simpleQuery.getSelectedParametersCriteria());
        if (selectedParametersCriteria.isEmpty()) {
            selectedParametersCriteria.addAll(myStorageUnit.getValuesMeasuresCriterias());
        }
        // Value criteria force file reading, and so does any selected record or feature metadata
        // attribute. For example, a query that selects only index-level names and has no value
        // criterion gets false, so features are built from the index alone.
        isNetcdfNeeded = !valuesMeasuresCriteria.isEmpty();
        for (String criteriaName : selectedParametersCriteria) {
            isNetcdfNeeded |= CodeVO.isRecordType(criteriaName) || CodeVO.isFeatureMetadataAttributeType(criteriaName);
        }
        // paramNames are added after isNetcdfNeeded is computed, so they never force a file read
        // on their own.
        recordParamNames = Arrays.asList(paramNames);
        for (String paramName : paramNames) {
            if (!selectedParametersCriteria.contains(paramName)) {
                selectedParametersCriteria.add(paramName);
            }
        }
        spatiotemporalCriteria = new ArrayList<CriteriaSetVO>();
        List<CriteriaSetVO> sqlCriteria = new ArrayList<CriteriaSetVO>();
        // Criteria the file type does not filter on are dropped from both lists.
        for (CriteriaSetVO criteria : simpleQuery.getSpatiotemporalCriteria()) {
            if (fileType.isFilterVariable(criteria.getCriteriaName())) {
                CriteriaSetVO sessionCriteria = new CriteriaSetVO();
                // Two separate copies let the time value be converted differently for the session
                // and for the SQL query.
                sessionCriteria.copy(criteria);
                CriteriaSetVO sqlCriterion = new CriteriaSetVO();
                sqlCriterion.copy(criteria);
                // A String time value is left unchanged in both copies. For a DateTime or a Number
                // giving m milliseconds, the session copy gets (double) m and the SQL copy gets
                // new Timestamp(m).
                if (criteria.getCriteriaName().equals(tName) && !(criteria.getValue() instanceof String)) {
                    long millis = criteria.getValue() instanceof DateTime ? ((DateTime) criteria.getValue()).getMillis()
                            : ((Number) criteria.getValue()).longValue();
                    sessionCriteria.setValue((double) millis);
                    sqlCriterion.setValue(new Timestamp(millis));
                }
                spatiotemporalCriteria.add(sessionCriteria);
                sqlCriteria.add(sqlCriterion);
            }
        }
        // When ids are given and no spatiotemporal filter applies, entries are looked up by id
        // alone, without the selection.
        if (sqlCriteria.isEmpty() && !idCriteria.isEmpty()) {
            return myStorageUnit.getFeaturesByIds(idCriteria);
        }
        return myStorageUnit.getFeaturesByIdsAndSpatioTemporalCriteriaAndSelected(idCriteria, sqlCriteria,
                selectedParametersCriteria);
    }

    protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception {
        DataSetFeatureCollectionMetadataVO current = suRack.get(getParameter("DATASET_ID")).getDataSetMetadata();
        // With no argument, the rack's own metadata object is returned; otherwise its content is
        // copied into the caller's object.
        if (dataSetMetadata == null) {
            return current;
        }
        dataSetMetadata.copy(current);
        return dataSetMetadata;
    }

    protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception {
        // Falls back to the argument until a subsetted result has been set.
        return getSubsettedMetadataResult() != null ? getSubsettedMetadataResult() : subsettedMetadata;
    }

    /**
     * Answers the next index entry that still gives a feature (OK), or COMPLETED once the entries
     * are all read.
     */
    protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
            throws Exception {
        // The loop skips entries that give no feature, so one call may read several entries.
        while (featureNumber < featuresIndex.size()) {
            // Post-increment consumes the entry even when it yields nothing or throws.
            FeatureIndexEntity featureIndex = featuresIndex.get(featureNumber++);
            AbstractFeature feature;
            try {
                feature = getFeature(featureIndex);
            } catch (Exception e) {
                // The file is closed before rethrowing; a later call reopens whatever file it
                // needs.
                closeFile();
                throw e;
            }
            if (feature != null) {
                try {
                    // A failure here is logged at debug level and the feature is still returned.
                    updateSubsettedMetadata(feature, featureIndex);
                } catch (Exception e) {
                    logger.debug("problem during updateSubsettedMetadata, on parameters not asked by the user: " + e);
                }
                return new FeatureResponseVO(Status.OK, feature);
            }
        }
        // Every entry has been read, so the open file is released before COMPLETED.
        closeFile();
        return new FeatureResponseVO(Status.COMPLETED, null);
    }

    private AbstractFeature getFeature(FeatureIndexEntity featureIndex) throws Exception {
        if (isNetcdfNeeded) {
            // A file is opened only when the entry names a different file. For entries in a.nc,
            // a.nc, b.nc, a.nc is opened once and then b.nc.
            if (nc == null || !featureIndex.getFileName().equals(ncFileName)) {
                closeFile();
                try {
                    nc = getNewOceanSiteNetCDFUtilities(featureIndex.getFileName());
                    ncFileName = featureIndex.getFileName();
                } catch (IOException | NetcdfFileException e) {
                    logger.warn(MessagesBU.getString("StorageUnitSession.fileInIndexNotFound", featureIndex.getFileName()));
                    return null;
                }
            }
            try {
                // Skips the entry when the open file no longer holds it.
                testIsFeaturePresent(featureIndex);
            } catch (Exception e) {
                logger.warn("feature " + featureIndex.getId() + " not found in " + featureIndex.getFileName() + ": " + e.getMessage());
                return null;
            }
        }
        AbstractFeature feature = getLightFeatureWithAttribute(featureIndex);
        if (isNetcdfNeeded) {
            // Becomes null when no level is kept.
            feature = getFeatureWithRecords(feature, featureIndex);
        }
        if (feature != null) {
            for (CriteriaSetVO criteria : valuesMeasuresCriteria) {
                // Only feature.phenomenon_list criteria are tested here; any one of them that the
                // feature's phenomenon names fail drops the feature.
                if (criteria.getCriteriaName().equals("feature.phenomenon_list")
                        && !CriteriaParser.multiEvaluateContains(getPhenomenonsNames(feature, featureIndex), criteria)) {
                    return null;
                }
            }
        }
        return feature;
    }

    /**
     * Reads the compliant levels of the feature: a level is kept when its record values are not all
     * NaN and pass every record value criterion. Each selected record gets one measure per kept
     * level, with the values of its selected metadata. Null when no level is kept.
     */
    protected AbstractFeature getFeatureWithRecords(AbstractFeature feature, FeatureIndexEntity featureIndex) {
        setValidRangesToBeCalculed(true);
        // A null list from the hook means nothing is excluded.
        List<String> excluded = getCriteriaToExclude() == null ? new ArrayList<String>() : Arrays.asList(getCriteriaToExclude());
        List<String> recordNames = new ArrayList<String>();
        for (String criteriaName : selectedParametersCriteria) {
            // Records are the selected record value names plus paramNames, without excluded names
            // and without duplicates.
            if ((CodeVO.isRecordValueType(criteriaName) || recordParamNames.contains(criteriaName))
                    && !excluded.contains(criteriaName) && !recordNames.contains(criteriaName)) {
                recordNames.add(criteriaName);
            }
        }
        // readNames adds the record names that value criteria filter on. A criterion on a record
        // that is not selected is therefore read for testing but gives no record in the output.
        List<String> readNames = new ArrayList<String>(recordNames);
        for (CriteriaSetVO criteria : valuesMeasuresCriteria) {
            if (CodeVO.isRecordValueType(criteria.getCriteriaName()) && !readNames.contains(criteria.getCriteriaName())) {
                readNames.add(criteria.getCriteriaName());
            }
        }
        List<Integer> levels = new ArrayList<Integer>();
        List<HashMap<String, Object>> levelValues = new ArrayList<HashMap<String, Object>>();
        for (Integer level : getCompliantLevelList(nc, featureIndex, spatiotemporalCriteria, logger)) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            // The hook answers true when every value read is NaN, which rejects the level.
            boolean compliant = !getFeatureWithRecordsMeasureValue(nc, featureIndex, level, readNames, values);
            for (CriteriaSetVO criteria : valuesMeasuresCriteria) {
                Object value = values.get(criteria.getCriteriaName());
                // A record value criterion rejects the level when its value was not read or fails
                // the operator; other criteria are ignored here.
                if (compliant && CodeVO.isRecordValueType(criteria.getCriteriaName())
                        && (value == null || !CriteriaParser.evaluate(value, criteria.getOperator(), criteria.getValue()))) {
                    compliant = false;
                }
            }
            // levels and levelValues grow together, so index i in both refers to the same level.
            if (compliant) {
                levels.add(level);
                levelValues.add(values);
            }
        }
        Map<String, RecordVO> featureRecordVOs = new LinkedHashMap<String, RecordVO>();
        for (String criteriaName : recordNames) {
            // startName is everything up to and including the last dot; the record's metadata are
            // the other selected record names that share this prefix.
            String startName = criteriaName.substring(0, criteriaName.lastIndexOf('.') + 1);
            ArrayList<String> metadatasNameList = new ArrayList<String>();
            List<String> standardMetadatasNameList = new ArrayList<String>();
            for (String name : selectedParametersCriteria) {
                if (CodeVO.isRecordType(name) && name.startsWith(startName) && !name.equals(criteriaName)) {
                    metadatasNameList.add(name);
                    // The standard names keep only what follows the feature.record. prefix.
                    standardMetadatasNameList.add(name.substring("feature.record.".length()));
                }
            }
            RecordVO recordVO = new RecordVO();
            List<MeasureVO> measureVOs = new ArrayList<MeasureVO>();
            for (int i = 0; i < levels.size(); i++) {
                // A level with no value for this record gets no measure; a NaN value is not null,
                // so it still gives a measure.
                if (levelValues.get(i).get(criteriaName) != null) {
                    MeasureVO measureVO = new MeasureVO();
                    measureVO.setValue(levelValues.get(i).get(criteriaName));
                    measureVO.setMetadataValues(getFeatureWithRecordsMeasureMetadatas(nc, featureIndex, logger, levels.get(i),
                            metadatasNameList, criteriaName));
                    // Each measure points back to the record that holds it.
                    measureVO.setRecordVO(recordVO);
                    measureVOs.add(measureVO);
                }
            }
            // A record with no measure is left out of featureRecordVOs entirely.
            if (!measureVOs.isEmpty()) {
                recordVO.setMeasureVOs(measureVOs);
                recordVO.setRecordMetadataVO(new RecordMetadataVO(nc.getUnitOfMeasure(criteriaName), standardMetadatasNameList));
                getFeatureWithRecordsSpatioTemporalParameters(feature, nc, logger, featureRecordVOs, criteriaName, recordVO);
            }
        }
        // The subclass decides after the records are built; a rejected feature returns null, so
        // the caller skips it.
        if (!atLeastOneLevelCompliant(feature)) {
            return null;
        }
        finalizeFeatureWithRecords(feature, featureRecordVOs);
        return feature;
    }

    /** New feature of the session's type, with the id and platform of the index entry. */
    protected AbstractFeature getLightFeature(FeatureIndexEntity featureIndex, List<String> selectedParametersCriteria,
            Log logger) throws Exception {
        // The id is written as the decimal string of the index entry's id.
        AbstractFeature feature = featureType == 0 ? new OceanotronProfileFeatureVO()
                : featureType == 1 ? new OceanotronTrajectoryFeatureVO()
                : featureType == 2 ? new OceanotronPointFeatureVO() : new OceanotronPointSeriesFeatureVO();
        feature.setId(String.valueOf(featureIndex.getId()));
        feature.setPlatformCode(featureIndex.getPlatformCode());
        return feature;
    }

    /**
     * Subsetted metadata with the dataset's descriptive fields and CRSs, counters at 0, spatial
     * ranges at NaN and the time range inverted, so the first feature sets every bound.
     */
    protected SubsettedFeatureCollectionMetadataVO initSubsettedMetadata(StorageUnitCacheManager storageUnit) {
        DataSetFeatureCollectionMetadataVO dataSetMetadata = storageUnit.getDataSetMetadata();
        SubsettedFeatureCollectionMetadataVO subsettedMetadata = new SubsettedFeatureCollectionMetadataVO();
        // An empty map for optional metadata, to be filled as features are served.
        subsettedMetadata.setOptionalMetadataMap(new HashMap<String, Object>());
        subsettedMetadata.setNumberOfFeatures(0);
        subsettedMetadata.setNumberOfFeaturesInPage(0);
        subsettedMetadata.setFirstFeaturetIdInPage(0);
        subsettedMetadata.setDataSetName(dataSetMetadata.getDataSetName());
        subsettedMetadata.setFeatureType(dataSetMetadata.getFeatureType());
        subsettedMetadata.setExternalDocumentation(dataSetMetadata.getExternalDocumentation());
        subsettedMetadata.setThesaurus(dataSetMetadata.getThesaurus());
        subsettedMetadata.setQualityProtocol(dataSetMetadata.getQualityProtocol());
        Map<SpatioTemporalAxisNames, SingleCRS> crsMap = new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
        // The CRSs go into a new map, so later updateCRS calls on the subsetted metadata leave the
        // dataset's map unchanged.
        if (dataSetMetadata.getSpatioTemporalParameterCRSs() != null) {
            crsMap.putAll(dataSetMetadata.getSpatioTemporalParameterCRSs());
        }
        subsettedMetadata.setSpatioTemporalParameterCRSs(crsMap);
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        // Every axis gets a range: T gets the DateTime pair and each other axis gets NaN bounds.
        for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
            spatioTemporalRanges.put(axis, axis != SpatioTemporalAxisNames.T
                    ? new ParameterRangeVO(Double.NaN, Double.NaN)
                    : new ParameterRangeVO(new DateTime(253370764800000L), new DateTime(-377705116800000L)));
        }
        subsettedMetadata.setSpatioTemporalParameterRanges(spatioTemporalRanges);
        subsettedMetadata.setOceanicParameterRanges(new LinkedHashMap<String, ParameterRangeVO>());
        return subsettedMetadata;
    }

    /** Puts crs on the axis, warning when it replaces a CRS of another name. */
    protected Map<SpatioTemporalAxisNames, SingleCRS> updateCRS(Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap,
            SpatioTemporalAxisNames axis, SingleCRS crs) {
        // CRSs are compared by name only. A first CRS on an empty axis gives no warning, and the
        // new CRS is stored in every case.
        if (spatioTemporalCRSMap.get(axis) != null && !spatioTemporalCRSMap.get(axis).getName().equals(crs.getName())) {
            logger.warn(MessagesBU.getString("StorageUnitSession.crsTypeChanged", axis, spatioTemporalCRSMap.get(axis), crs));
        }
        spatioTemporalCRSMap.put(axis, crs);
        return spatioTemporalCRSMap;
    }

    /** Phenomenon of a variable of the file, with the authority configured for the session. */
    protected Phenomenon createPhenomenon(String variableName, OceanSiteNetCDFUtilities nc) {
        String authority;
        try {
            // The authority is read from configuration on each call; a ManagerException is
            // rethrown unchecked, as a StorageUnitSessionException.
            authority = DataSetManager.getInstance().getConfigProperty(getPhenomenonAuthorityProperty());
        } catch (ManagerException e) {
            throw new StorageUnitSessionException(e);
        }
        return new Phenomenon(nc.getShortName(variableName), nc.getDescription(variableName), authority,
                nc.getStandardName(variableName));
    }

    /** Value at (index1, index2); NaN when the variable is not in the file. */
    protected Object getNumericValue(String variableName, int index1, int index2, OceanSiteNetCDFUtilities nc) {
        try {
            // An IllegalArgumentException is taken to mean the variable is missing and gives NaN;
            // any other failure is wrapped and rethrown.
            return nc.get2DArrayValueFromNetCDFArray(variableName, index1, index2);
        } catch (IllegalArgumentException e) {
            logger.debug(MessagesBU.getString("StorageUnitSession.varNotFound", variableName));
            return NUMERIC_FILL_VALUE;
        } catch (Exception e) {
            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableReadError", variableName), e);
        }
    }

    /** True for NaN and for the " " fill value. */
    protected boolean isDefaultValue(Object value, Log logger) {
        try {
            // The string form is parsed: "NaN" gives true and "12.5" gives false. " " trims to an
            // empty string, which throws and reaches the fill value comparison, giving true.
            return Double.isNaN(Double.parseDouble(value.toString()));
        } catch (NumberFormatException e) {
            return value.toString().equalsIgnoreCase(CHAR_FILL_VALUE);
        }
    }

    /**
     * Can be called any number of times; clearing both fields makes the next getFeature open the
     * file again.
     */
    private void closeFile() {
        if (nc != null) {
            nc.close();
        }
        nc = null;
        ncFileName = null;
    }
}
