/*
 * Builds and serves the metadata for one SeaDataNet ODV collection dataset, both for the whole
 * dataset and for the subset a query returns. After construction with a dataset id, configuration
 * parameters and feature type, init picks a profile or point-series reader for the configured
 * file. It then fills the dataset metadata from the reader's station count, coordinate bounds,
 * oceanic variables and platforms. For a query, getFeaturesIndexes completes the selected
 * parameters, initialises the converter and returns matching station ids.
 * initSubsettedDatasetFeatureCollectionMetadata resets the subset metadata, and each getFeature
 * call folds the returned feature's count, optional metadata, phenomenons and ranges into it, so
 * init must run before any query.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.cache;

import de.selnerix.odv.ODVVariable;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.converters.ODVToFeatureVOConverter;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers.ODVCollectionReader;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers.ODVPointSeriesCollectionReader;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers.ODVProfileCollectionReader;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultGeographicCRS;
import org.joda.time.DateTime;
import org.opengis.referencing.crs.SingleCRS;

public class SeadatanetCacheManager {

    protected static Log logger = LogFactory.getLog(SeadatanetCacheManager.class);

    /**
     * Configuration map read by init; the keys used are ODVCOLLECTION_FILE and
     * DISSEMINATED_QCFLAG.
     */
    private Map<String, String> parameters;

    private String _dataSetName = null;

    private FeatureType _featureType = null;

    private DataSetFeatureCollectionMetadataVO dataSetMetadata = null;

    /**
     * Accumulates per-feature statistics across getFeature calls until
     * initSubsettedDatasetFeatureCollectionMetadata replaces it with a fresh object.
     */
    private SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata = null;

    /**
     * Set by init according to the feature type; every metadata builder and getFeaturesIndexes
     * read from it, so they need init to have run first.
     */
    private ODVCollectionReader reader;

    public ODVCollectionReader getReader() {
        return this.reader;
    }

    /**
     * constructor
     */
    public SeadatanetCacheManager(String datasetId, Map<String, String> parameters, FeatureType featureType) {
        // Only the map reference is kept, so entries changed by the caller before init is called
        // are the ones init reads.
        this.parameters = parameters;
        this._dataSetName = datasetId;
        this._featureType = featureType;

        // initialise les metadata
        this.dataSetMetadata = new DataSetFeatureCollectionMetadataVO();
        // Empty objects so both getters return non-null before init; loadDataSetMetadata and the
        // subset reset replace them with new instances.
        this.subsettedDataSetMetadata = new SubsettedFeatureCollectionMetadataVO();
    }

    /**
     * Init seadataNetBean : - read parameters - init readers - load dataset metadata
     * 
     * @param firstLaunch
     * @throws Exception
     */
    public void init(boolean firstLaunch) throws Exception {
        logger.debug("init dataset\u00a0" + _dataSetName);
        long t0 = System.currentTimeMillis();

        // get file to read
        final String odvCollecFile = parameters.get("ODVCOLLECTION_FILE");

        // DISSEMINATED_QCFLAG is mandatory and is checked before any reader is built, so an
        // incomplete configuration fails with StorageUnitSessionException. ODVCOLLECTION_FILE is
        // not checked here and is handed to the reader as read.
        final String disseminatedQcFlags = parameters.get("DISSEMINATED_QCFLAG");
        if (disseminatedQcFlags == null) {
            throw new StorageUnitSessionException("dataset configuration is not complete: DISSEMINATED_QCFLAG parameter not found");
        }

        // The feature type given at construction selects the reader class; both reader kinds
        // receive the same file path and QC flag string.
        if (_featureType == FeatureType.PROFILE) {

            this.reader = new ODVProfileCollectionReader(odvCollecFile, disseminatedQcFlags);

        } else if (_featureType == FeatureType.POINTSERIES) {

            this.reader = new ODVPointSeriesCollectionReader(odvCollecFile, disseminatedQcFlags);
        }


        // load datasetMetadata
        loadDataSetMetadata();

        logger.debug("elapsed time : " + (System.currentTimeMillis() - t0) + "s");
    }

    /**
     * Rebuilds the dataset metadata from scratch on each call, taking every value except a few
     * fixed descriptive strings from the reader, so the reader must already be set.
     */
    private void loadDataSetMetadata() {
        this.dataSetMetadata = new DataSetFeatureCollectionMetadataVO();

        // general
        this.dataSetMetadata.setFeatureType(_featureType.toString());
        this.dataSetMetadata.setDataSetName(_dataSetName);
        this.dataSetMetadata.setSpatioTemporalParameterCRSs(getSpatioTemporalCRSMap());

        // getMetadata
        this.dataSetMetadata.setQualityProtocol("qualityProtocol");
        this.dataSetMetadata.setExternalDocumentation("TODO externalDocumentation");
        this.dataSetMetadata.setThesaurus("thesaurus");
        // The number of features is the reader's station count, so each station counts as one
        // feature.
        this.dataSetMetadata.setNumberOfFeatures(reader.getStationsNumber());
        this.dataSetMetadata.setFeatureMetadatas(getFeatureMetadatas());


        // Spatio metadatas
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalParameterRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        // LinkedHashMap keeps the axes in the order X, Y, T, Z as inserted here; each range is the
        // reader's own min and max for that axis.
        spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.X, new ParameterRangeVO(reader.getxMin(), reader.getxMax()));
        spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.Y, new ParameterRangeVO(reader.getyMin(), reader.getyMax()));
        spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.T, new ParameterRangeVO(reader.gettMin(), reader.gettMax()));
        spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.Z, new ParameterRangeVO(reader.getzMin(), reader.getzMax()));

        this.dataSetMetadata.setSpatioTemporalParameterRanges(spatioTemporalParameterRanges);

        // oceanic parameters
        this.dataSetMetadata.setPhenomenons(getPhenomenons());
        // Ranges are keyed by the same oceanic variable names as the phenomenons just set, so the
        // two maps share keys.
        this.dataSetMetadata.setOceanicParameterRanges(getOceanicParameterRanges());

        // record metadatas
        this.dataSetMetadata.setRecordMetadatas(getRecordMetadatas());

        // platforms
        this.dataSetMetadata.setPlatforms(reader.getPlatforms());
    }

    public int getStationsNb() {
        return reader.getStationsNumber();
    }

    /**
     * Returns a new single-entry list with a fixed description string on every call.
     */
    private List<String> getFeatureMetadatas() {
        List<String> featureMetadatas = new ArrayList<String>();
        featureMetadatas.add("dataset test prototype");
        return featureMetadatas;
    }

    /**
     * Builds one Phenomenon per oceanic variable of the reader, using the variable name for every
     * field except the authority, which is fixed to SeaDataNet. getFeaturesIndexes also calls this
     * to list every parameter name when a query selects none.
     */
    private CompositePhenomenon getPhenomenons() {
        CompositePhenomenon compoPheno = new CompositePhenomenon();
        Map<String, Phenomenon> phenomenons = new HashMap<String, Phenomenon>();

        for (String varName : reader.getOceanicVars().keySet()) {
            logger.trace("add phenomenon to dataset: " + varName);
            phenomenons.put(varName, new Phenomenon(varName, varName, "SeaDataNet", varName));
        }
        compoPheno.setPhenomenons(phenomenons);
        return compoPheno;
    }

    /**
     * Each range is the minVal and maxVal reported by the reader's ODVVariable for that name, so
     * the bounds are dataset-wide rather than per feature.
     */
    private Map<String, ParameterRangeVO> getOceanicParameterRanges() {
        HashMap<String, ParameterRangeVO> oceanicParameterRanges = new HashMap<String, ParameterRangeVO>();
        for (String oceanicParamName : reader.getOceanicVars().keySet()) {
            logger.debug("add oceanic range to dataset: " + oceanicParamName);
            ParameterRangeVO paramRange = new ParameterRangeVO();
            paramRange.setMinValue(reader.getOceanicVars().get(oceanicParamName).minVal());
            paramRange.setMaxValue(reader.getOceanicVars().get(oceanicParamName).maxVal());
            oceanicParameterRanges.put(oceanicParamName, paramRange);
        }
        return oceanicParameterRanges;
    }

    private Map<String, RecordMetadataVO> getRecordMetadatas() {
        // record metadatas
        Map<String, RecordMetadataVO> recordMetadatas = new HashMap<String, RecordMetadataVO>();

        // The reader adds the coordinate entries first and returns the map to keep using; oceanic
        // entries are put afterwards, so an oceanic variable with the same name as a coordinate
        // entry replaces it.
        recordMetadatas = reader.addCoordinatesRecordMetadata(recordMetadatas);

        for (String oceanicParamName : reader.getOceanicVars().keySet()) {
            logger.debug("add oceanic var to dataset record metadata: "+oceanicParamName);
            ODVVariable var = reader.getOceanicVars().get(oceanicParamName);
            // The unit comes from the reader, and the single attached quality name is the variable
            // name plus _QC, for example TEMP gives TEMP_QC.
            RecordMetadataVO recordMetadata = new RecordMetadataVO(reader.getVarUnit(var), Arrays.asList(oceanicParamName + "_QC"));
            recordMetadatas.put(oceanicParamName, recordMetadata);
        }
        return recordMetadatas;
    }

    private void fillDatasetMetadataWithDummy() {

        this.dataSetMetadata = new DataSetFeatureCollectionMetadataVO();

        // general
        List<String> featureMetadatas = new ArrayList<String>();
        HashMap<String, ParameterRangeVO> oceanicParameterRanges = new HashMap<String, ParameterRangeVO>();
        Map<String, Phenomenon> phenomenons = new HashMap<String, Phenomenon>();
        CompositePhenomenon compoPheno = new CompositePhenomenon();

        // getMetadata
        featureMetadatas.add("oneFeatureMetadataExample");

        // oceanic range
        ParameterRangeVO param = new ParameterRangeVO();
        param.setMaxValue(100);
        param.setMinValue(-100);
        oceanicParameterRanges.put("dummyStdName", param);

        // phenomenons
        phenomenons.put("temperature", new Phenomenon("TEMP", "sea water temperature", "authority", "temperature"));
        phenomenons.put("salinity", new Phenomenon("SALI", "sea water salinity", "authority", "salinity"));
        phenomenons.put("dummyStdName", new Phenomenon("DUMM", "dummy oceanic", "authority", "dummyStdName"));
        compoPheno.setPhenomenons(phenomenons);

        // Spatio metadatas
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalParameterRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.X, new ParameterRangeVO(-50.0, 50.0));
        spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.Y, new ParameterRangeVO(-180.0, 180.0));
        spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.Z, new ParameterRangeVO(0, 500));
        spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.T, new ParameterRangeVO(new DateTime(), new DateTime()));

        // record metadatas
        Map<String, RecordMetadataVO> recordMetadatas = new HashMap<String, RecordMetadataVO>();
        RecordMetadataVO rec1 = new RecordMetadataVO("degrees celcius", Arrays.asList("TEMP.quality_flag", "TEMP.data_mode"));
        RecordMetadataVO rec2 = new RecordMetadataVO("g/l", Arrays.asList("SALI.quality_flag", "SALI.data_mode"));
        RecordMetadataVO rec3 = new RecordMetadataVO("g/l", Arrays.asList("DUMMY.quality_flag", "DUMMY.data_mode"));
        recordMetadatas.put("temperature", rec1);
        recordMetadatas.put("salinity", rec2);
        recordMetadatas.put("dummyStdName", rec3);

        // dataSetMetadata
        this.dataSetMetadata.setDataSetName("SEADATANET");
        this.dataSetMetadata.setFeatureType(FeatureType.POINTSERIES.toString());
        this.dataSetMetadata.setSpatioTemporalParameterCRSs(getSpatioTemporalCRSMap());
        this.dataSetMetadata.setQualityProtocol("qualityProtocol");
        this.dataSetMetadata.setThesaurus("thesaurus");
        this.dataSetMetadata.setNumberOfFeatures(50);
        this.dataSetMetadata.setFeatureMetadatas(featureMetadatas);

        this.dataSetMetadata.setOceanicParameterRanges(oceanicParameterRanges);

        this.dataSetMetadata.setPhenomenons(compoPheno);

        this.dataSetMetadata.setSpatioTemporalParameterRanges(spatioTemporalParameterRanges);
        this.dataSetMetadata.setRecordMetadatas(recordMetadatas);
    }

    /**
     * Walks every enum constant in declaration order and stores it in a LinkedHashMap that keeps
     * that order; X and Y share the WGS84 geographic CRS, Z gets the vertical depth CRS and T the
     * temporal CRS. A constant outside these four cases would get no entry.
     */
    public Map<SpatioTemporalAxisNames, SingleCRS> getSpatioTemporalCRSMap() {
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
        for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
            switch (axis) {
            case X:
                spatioTemporalCRSMap.put(axis, DefaultGeographicCRS.WGS84);
                break;
            case Y:
                spatioTemporalCRSMap.put(axis, DefaultGeographicCRS.WGS84);
                break;
            case Z:
                spatioTemporalCRSMap.put(axis, OceanotronCRS.VERTICAL_DEPTH());
                break;
            case T:
                spatioTemporalCRSMap.put(axis, OceanotronCRS.TEMPORAL());
                break;
            }
        }
        return spatioTemporalCRSMap;
    }

    /**
     * Initialize the Feature Collection Metadata of subsetted dataset
     */
    public void initSubsettedDatasetFeatureCollectionMetadata() {

        // A new object on each call keeps statistics from a previous query out of the next one.
        // The descriptive fields and CRSs are copied from the dataset metadata, so they only carry
        // real values after init.
        this.subsettedDataSetMetadata = new SubsettedFeatureCollectionMetadataVO();
        this.subsettedDataSetMetadata.setOptionalMetadataMap(new LinkedHashMap<String, Object>());
        this.subsettedDataSetMetadata.setFeatureType(_featureType.toString());
        this.subsettedDataSetMetadata.setExternalDocumentation(this.dataSetMetadata.getExternalDocumentation());
        this.subsettedDataSetMetadata.setThesaurus(this.dataSetMetadata.getThesaurus());
        this.subsettedDataSetMetadata.setQualityProtocol(this.dataSetMetadata.getQualityProtocol());
        this.subsettedDataSetMetadata.setSpatioTemporalParameterCRSs(this.dataSetMetadata.getSpatioTemporalParameterCRSs());

        // Count zero and a null first id are the starting state that
        // updateSubsettedDatasetFeatureCollectionMetadata relies on; the null phenomenons make the
        // first feature's phenomenon map become the subset's map.
        this.subsettedDataSetMetadata.setNumberOfFeatures(0);
        this.subsettedDataSetMetadata.setFirstFeaturetIdInPage(null);
        this.subsettedDataSetMetadata.setPhenomenons(null);

        // time range starts inverted (max date as min, min date as max) so any feature time narrows it
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
            if (axis != SpatioTemporalAxisNames.T) {
                // X, Y and Z start as NaN placeholder pairs, and T as the inverted date pair, for
                // the update methods to replace with feature values through Comparator.
                spatioTemporalRanges.put(axis, new ParameterRangeVO(Double.NaN, Double.NaN));
            } else {
                // updateTimeRange compares each feature's minimum time with this same
                // initial-minimum constant and skips the feature entirely on a match.
                spatioTemporalRanges.put(axis, new ParameterRangeVO(new DateTime(253370764800000L), new DateTime(-377705116800000L)));
            }
        }
        this.subsettedDataSetMetadata.setSpatioTemporalParameterRanges(spatioTemporalRanges);

        // Starts empty; updatesubsettedDataSetMetadataOceanicRanges adds one entry per standard
        // name as features arrive.
        this.subsettedDataSetMetadata.setOceanicParameterRanges(new LinkedHashMap<String, ParameterRangeVO>());
    }

    /**
     * @return the subsettedDatasetMetadata
     */
    public SubsettedFeatureCollectionMetadataVO getSubsettedDatasetFeatureCollectionMetadata() {
        return this.subsettedDataSetMetadata;
    }

    /**
     * update the metadata of subsetted dataset
     * 
     * @param feature
     * @throws Exception
     */
    private void updateSubsettedDatasetFeatureCollectionMetadata(ODVToFeatureVOConverter converter, AbstractFeature feature) throws Exception {

        // update subsetted dataset number of features
        int currentNbOfFeatures = subsettedDataSetMetadata.getNumberOfFeatures() + 1;
        // Both counts rise by one per converted feature and stay equal, so a single page holds
        // every feature of the subset.
        subsettedDataSetMetadata.setNumberOfFeatures(currentNbOfFeatures);
        subsettedDataSetMetadata.setNumberOfFeaturesInPage(currentNbOfFeatures);

        // Only the first feature handled after a reset sets the id; Integer.valueOf needs a
        // numeric id string and throws NumberFormatException otherwise, which propagates to
        // getFeature.
        if (subsettedDataSetMetadata.getFirstFeaturetIdInPage() == null) {
            // only set first time
            subsettedDataSetMetadata.setFirstFeaturetIdInPage(Integer.valueOf(feature.getId()));
        }

        // optional metadata
        Map<String, Object> optionalMetadataMap = subsettedDataSetMetadata.getOptionalMetadataMap();

        // The first value seen wins: if an earlier feature gave a key one value and a later
        // feature another, the subset keeps the earlier one.
        for (String name : feature.getOptionalMetadataMap().keySet()) {
            // add only if not already in list
            if (!optionalMetadataMap.containsKey(name)) {
                optionalMetadataMap.put(name, feature.getOptionalMetadataMap().get(name));
            }
        }

        // update phenomenons
        updatesubsettedDataSetMetadataPhenomenons(feature);

        // update spatio temporal ranges
        updateSpatioTemporalParameterRanges(converter, feature);

        // update oceanic ranges
        updatesubsettedDataSetMetadataOceanicRanges(feature);

    }

    /**
     * update subsetted dataset Ocean parameter ranges
     * 
     * @param feature
     */
    private void updatesubsettedDataSetMetadataOceanicRanges(AbstractFeature feature) {
        // oceanic ranges
        Map<String, ParameterRangeVO> oceanicParameterRanges = subsettedDataSetMetadata.getOceanicParameterRanges();

        // Widens each standard name's stored range with the min and max of this feature's
        // measures; for example a stored range of 10 to 15 and measures from 8 to 12 become 8 to
        // 15.
        for (String standardName : feature.getPhenomenonsAsMap().keySet()) {

            ParameterRangeVO oceanicRange = oceanicParameterRanges.get(standardName);
            RecordVO oceanicRecord = feature.getMeasures(standardName);

            // Null whenever this standard name has not appeared in any earlier feature of the
            // subset, which can also occur on a later feature that adds a new parameter.
            if (oceanicRange == null) {
                // should only happen on first feature
                oceanicRange = new ParameterRangeVO();
                oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
            } else { // oceanic range was already defined

                if (Comparator.isMin(Comparator.minValue(oceanicRecord), oceanicRange.getMinValue())) {
                    oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                }

                if (Comparator.isMax(Comparator.maxValue(oceanicRecord), oceanicRange.getMaxValue())) {
                    oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
                }
            }
            // The put is needed for newly created ranges; existing ones were already changed in
            // place and are simply stored again.
            oceanicParameterRanges.put(standardName, oceanicRange);
        }
        subsettedDataSetMetadata.setOceanicParameterRanges(oceanicParameterRanges);
    }

    /**
     * update metadata longitude and latitude ranges
     * 
     * @param featureLon
     * @param featureLat
     * @throws Exception
     */
    private void updateLonLatRanges(double featureLon, double featureLat) throws Exception {
        // longitude

        ParameterRangeVO spatioTemporalRange = subsettedDataSetMetadata.getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.X);
        // The X range object held in the map is changed in place, so no put back is needed; one
        // longitude is tested against both bounds, so a single point can widen both ends. Any
        // failure is logged with its axis and rethrown.
        try {
            // if min (lon < x) then update min
            if (Comparator.isMin(featureLon, spatioTemporalRange.getMinValue())) {
                spatioTemporalRange.setMinValue(featureLon);
            }

            // if feature max (lon > x) then update max
            if (Comparator.isMax(featureLon, spatioTemporalRange.getMaxValue())) {
                spatioTemporalRange.setMaxValue(featureLon);
            }
        } catch (Exception e) {
            logger.error("longitude error ");
            throw e;

        }

        // latitude
        spatioTemporalRange = subsettedDataSetMetadata.getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Y);
        // Same in-place update for the Y range with the latitude, again logging and rethrowing on
        // failure.
        try {
            // if min (lat < y) then update min
            if (Comparator.isMin(featureLat, spatioTemporalRange.getMinValue())) {
                spatioTemporalRange.setMinValue(featureLat);
            }

            // if feature max (lat > y) then update max
            if (Comparator.isMax(featureLat, spatioTemporalRange.getMaxValue())) {
                spatioTemporalRange.setMaxValue(featureLat);
            }
        } catch (Exception e) {
            logger.error("latitude error ");
            throw e;
        }
    }

    /**
     * A single depth, as a point series has, serves as both the minimum and the maximum.
     */
    private void updateZrange(Object featureZ) throws Exception {
        updateZrange(featureZ, featureZ);
    }

    /**
     * update metadata Z range
     * 
     * @param featureZMin
     * @param featureZMax
     * @throws Exception
     */
    private void updateZrange(Object featureZMin, Object featureZMax) throws Exception {

        // A null minimum depth skips the Z update entirely, leaving the range unchanged for that
        // feature.
        if (featureZMin != null) {
            ParameterRangeVO spatioTemporalRange = subsettedDataSetMetadata.getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);
            try {
                // if min (depth < z) then update min
                if (Comparator.isMin(featureZMin, spatioTemporalRange.getMinValue())) {
                    spatioTemporalRange.setMinValue(featureZMin);
                }

                // if max (depth > z) then update max
                if (Comparator.isMax(featureZMax, spatioTemporalRange.getMaxValue())) {
                    spatioTemporalRange.setMaxValue(featureZMax);
                }
            } catch (Exception e) {
                logger.error("depth error ");
                throw e;
            }
        }
    }

    /**
     * update metadata time range with featureTimeMin and featureTimeMax
     * 
     * @param featureTimeMin
     * @param featureTimeMax
     * @throws Exception
     */
    private void updateTimeRange(DateTime featureTimeMin, DateTime featureTimeMax) throws Exception {
        // The casts to DateTime below rely on the T range holding DateTime values, as
        // initSubsettedDatasetFeatureCollectionMetadata sets them.
        ParameterRangeVO spatioTemporalRange = subsettedDataSetMetadata.getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.T);
        try {
            // A feature whose minimum time equals the initial-minimum constant leaves both time
            // bounds unchanged.
            if (featureTimeMin.getMillis() != 253370764800000L) {
                // if featureTime < minTime then update min
                if (Comparator.isMinDate(featureTimeMin, (DateTime) spatioTemporalRange.getMinValue())) {
                    spatioTemporalRange.setMinValue(featureTimeMin);
                }

                // if featureTime > maxTime then update max
                if (Comparator.isMaxDate(featureTimeMax, (DateTime) spatioTemporalRange.getMaxValue())) {
                    spatioTemporalRange.setMaxValue(featureTimeMax);
                }
            }
        } catch (Exception e) {
            logger.error("time error ");
            throw e;
        }
    }

    /**
     * A single time, as a profile has, serves as both the minimum and the maximum.
     */
    private void updateTimeRange(DateTime featureTime) throws Exception {
        updateTimeRange(featureTime, featureTime);
    }

    /**
     * @param feature
     * @throws Exception
     */
    private void updateSpatioTemporalParameterRanges(ODVToFeatureVOConverter converter, AbstractFeature feature) throws Exception {

        // update location ranges if it's a POINT or PROFILE
        if (feature instanceof OceanotronPointSeriesFeatureVO) {
            // The location must be a LonLatPositionImpl; any other position type raises
            // ClassCastException here.
            double featureLon = ((LonLatPositionImpl) ((OceanotronPointSeriesFeatureVO) feature).getLocation()).getLongitude();
            double featureLat = ((LonLatPositionImpl) ((OceanotronPointSeriesFeatureVO) feature).getLocation()).getLatitude();

            updateLonLatRanges(featureLon, featureLat);
        } else if (feature instanceof OceanotronProfileFeatureVO) {
            double featureLon = ((LonLatPositionImpl) ((OceanotronProfileFeatureVO) feature).getLocation()).getLongitude();
            double featureLat = ((LonLatPositionImpl) ((OceanotronProfileFeatureVO) feature).getLocation()).getLatitude();

            updateLonLatRanges(featureLon, featureLat);
        }

        // update depth range
        if (feature instanceof OceanotronProfileFeatureVO) {
            // For profiles the depth span comes from the z.valid_min and z.valid_max optional
            // metadata strings, parsed with Double.valueOf, and only when the converter reports
            // that station records are needed; otherwise Z is left unchanged for profiles.
            if (converter.isStationRecordsNeeded()) {
                updateZrange(Double.valueOf(feature.getOptionalMetadataMap().get("z.valid_min")), Double.valueOf(feature.getOptionalMetadataMap().get("z.valid_max")));
            }
        } else {
            // Every feature that is not a profile is cast to a point series here and contributes
            // its single depth.
            updateZrange(((OceanotronPointSeriesFeatureVO) feature).getZ());
        }

        // update time range
        if (feature instanceof OceanotronProfileFeatureVO) {
            // Profiles contribute one time; other features contribute t.valid_min and t.valid_max,
            // read as epoch milliseconds, only when station records are needed.
            updateTimeRange(((OceanotronProfileFeatureVO) feature).getTime());
        } else if (converter.isStationRecordsNeeded()) {
            updateTimeRange(new DateTime(Long.valueOf(feature.getOptionalMetadataMap().get("t.valid_min"))), new DateTime(Long.valueOf(feature.getOptionalMetadataMap()
                    .get("t.valid_max"))));
        }
    }

    /**
     * update subsetted dataset phenomenons
     * 
     * @param feature
     */
    private void updatesubsettedDataSetMetadataPhenomenons(AbstractFeature feature) {
        // Right after a reset the subset phenomenons are null, so the first feature takes the else
        // branch and its map becomes the subset's composite.
        Map<String, Phenomenon> currentPhenoMap = subsettedDataSetMetadata.getPhenomenonsAsMap();
        Map<String, Phenomenon> featurePhenoMap = feature.getPhenomenonsAsMap();
        try {
            // if subsetted dataset phenomenon map is null or empty then feature map is
            // copied to subsetted dataset
            // else metadata phenomenon are updated with feature phenomenon map

            if (currentPhenoMap != null && !currentPhenoMap.isEmpty()) {
                CompositePhenomenon cPheno = (CompositePhenomenon) subsettedDataSetMetadata.getPhenomenons();

                // Later features are merged into the existing composite through addPhenomenons.
                cPheno.addPhenomenons(featurePhenoMap);

            } else {
                subsettedDataSetMetadata.setPhenomenons(new CompositePhenomenon(feature.getPhenomenonsAsMap()));
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so a phenomenon failure does not stop the
            // range updates that follow.
            logger.error("error while updating subsettedDataSetMetadata Phenomenons");
        }
    }

    /**
     * @return the DataSetFeatureCollectionMetadata
     */
    public DataSetFeatureCollectionMetadataVO getDatasetFeatureCollectionMetadata() {
        return this.dataSetMetadata;
    }

    /**
     * The converter returns the feature for this index; subset metadata is only updated for a
     * non-null feature, and a null result is passed back to the caller as is.
     */
    public AbstractFeature getFeature(ODVToFeatureVOConverter converter, int featureNb) throws Exception {

        AbstractFeature feature = converter.getFeature(featureNb);
        if (feature != null) {
            // update subsetted dataset metadata
            updateSubsettedDatasetFeatureCollectionMetadata(converter, feature);
        }

        return feature;
    }

    public List<String> getFeaturesIndexes(ODVToFeatureVOConverter converter, QueryVO simpleQuery) {
        // fill select all parameters if no defined
        if (simpleQuery.getSelectedParametersCriteria().isEmpty()) {
            for (String phenoName : getPhenomenons().getPhenomenonsAsMap().keySet()) {
                simpleQuery.getSelectedParametersCriteria().add(CodeVO.getRecordValueCriteriaName(phenoName));
            }
        }
        // The converter is initialised with the completed query before the reader selects station
        // ids, so both work from the same selected parameters.
        converter.init(simpleQuery);

        return this.reader.getStationsIds(simpleQuery);
    }

}
