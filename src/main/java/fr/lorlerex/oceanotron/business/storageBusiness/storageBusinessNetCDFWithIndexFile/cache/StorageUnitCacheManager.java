package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.common.DatabaseManagerFactory;
import fr.lorlerex.oceanotron.business.storageBusiness.common.HSQLDatabaseManager;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.ImportIndexFilesManager;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.events.OceanotronReloadEndedEvent;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.util.CollectionUtil;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.PhenomenonHelper;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.opengis.referencing.crs.SingleCRS;

/**
 * Cache manager for dataSets from NetCDF files as defined in the xml database configuration file.
 * It is responsible for initializing dataset metadatas, and update them when reading features.
 */
public abstract class StorageUnitCacheManager implements EventSubscriber {

    public static final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private static Log logger = LogFactory
            .getLog(StorageUnitCacheManager.class);
    private static final long serialVersionUID = 1L;

    /**
     * This is stored as a range bound when a MIN or MAX query returns null.
     */
    protected static final Double NUMERIC_FILL_VALUE = Double.NaN;

    protected static final String INDEX_FILE = "file_name";
    protected static final String INDEX_UP = "date_update";
    protected static final String INDEX_PARAM = "parameters";

    // definition of the various possible parameters in the database configuration file (xml)
    protected static final String ROOT_FOLDER_PARAMETER = "ROOT_FOLDER";
    protected static final String FTP_FOLDER_PARAMETER = "FTP_FOLDER";
    protected static final String INDEX_FILE_PARAMETER = "INDEX_FILE";
    protected static final String FILES_FILTER_PARAMETER = "FILES_FILTER";
    protected static final String DISSEMINATED_PARAM_PARAMETER = "DISSEMINATED_PARAM";
    protected static final String DISSEMINATED_QCFLAG_PARAMETER = "DISSEMINATED_QCFLAG";
    protected static final String EXTERNAL_DOCUMENTATION_PARAMETER = "EXTERNAL_DOCUMENTATION";

    /**
     * This table holds one serialized metadata object per dataset.
     */
    protected static final String METADATA_TABLE = "DATASETS_METADATA";
    protected static final String METADATA_KEY = "DATASETID";
    protected static final String METADATA_VALUE = "OBJ";
    
    protected static final String COL_DATASET_FILENAME = "FILENAME";
    protected static final String COL_DATASET_UPDATE = "FILEUPTIME";
    protected static final String COL_DATASET_PARAM = "PARAMETERS";

    protected Map<String, String> databaseParameter = null;

    // feature type (type, as defined in the FeatureType.java class)
    protected FeatureType FEATURE_TYPE = null;

    // the IFManager is created in the initImport() method, called in the init() method
    protected ImportIndexFilesManager myImportIFManager;

    public String PHENOMENON_AUTHORITY_PROPERTY = null;

    public String THESAURUS_PROPERTY = null;

    public String QUALITY_PROTOCOL_PROPERTY = null;

    public String dataSetName = null;

    // filled in the getBaseMetadata() method called in the init() method
    protected DataSetFeatureCollectionMetadataVO dataSetMetadata = null;

    protected List<String> valuesMeasuresCriterias = null;

    protected HSQLDatabaseManager dbm = null;

    protected Map<String, String> parameters = null;

    protected List<String> _disseminated_parameters;

    protected List<String> _disseminated_qcflag;
    protected List<String> _disseminatedParamNamesAsGF3;
    protected String _phenosFromIndexFile;
    protected String _phenosList;
    /**
     * Set only when this run has created the feature table.
     */
    private Boolean featuresTableCreated = false;

    /**
     * Holds the phenomena of the file being indexed and is rebuilt by
     * createAllPhenomenonsForNcFile.
     */
    private Map<String, Phenomenon> phenomenonMapTemp = new LinkedHashMap<String, Phenomenon>();

    /**
     * Holds every phenomenon created during this run, keyed by standard name, and is reused when a
     * later file declares the same pairing.
     */
    private Map<String, Phenomenon> phenomenonMapRead = new LinkedHashMap<String, Phenomenon>();

    /**
     * Maps an upper-cased GF3 name to [standardName, GF3name]. Together with the reverse map it
     * keeps one standard name per GF3 name.
     */
    private Map<String, String[]> phenoNames_GF3_STD_Map = new HashMap<String, String[]>();

    private Map<String, String[]> phenoNames_STD_GF3_Map = new HashMap<String, String[]>();

    /**
     * This is the position of the standard name in the arrays of both name maps.
     */
    private int STD_INDEX = 0;

    protected DateTimeFormatter dateFormatter2 = new DateTimeFormatterBuilder()
    .appendYear(4, 4).appendLiteral('-').appendMonthOfYear(2)
    .appendLiteral('-').appendDayOfMonth(2).appendLiteral(' ')
    .appendHourOfDay(2).appendLiteral(':').appendMinuteOfHour(2)
    .appendLiteral(':').appendSecondOfMinute(2).appendLiteral('.')
    .appendMillisOfSecond(1).toFormatter();

    protected DateTimeZone dateZone = DateTimeZone.UTC;

    /**
     * Requires DISSEMINATED_QCFLAG among the parameters and throws StorageUnitSessionException
     * without it. Also subscribes this instance to OceanotronReloadEndedEvent.
     */
    public StorageUnitCacheManager(String dataSetName,
            Map<String, String> parameters) {

        // to listen for reLoad events and clean database manager when they occur
        EventBus.subscribe(OceanotronReloadEndedEvent.class, this);

        this.parameters = parameters;
        this.dataSetName = dataSetName;
        this.dataSetMetadata = new DataSetFeatureCollectionMetadataVO();
        this.valuesMeasuresCriterias = new ArrayList<String>();
        // This is a comma-separated list; the split pattern drops whitespace around each comma.
        this._disseminated_parameters = CollectionUtil.stringToList(
                getParameter(DISSEMINATED_PARAM_PARAMETER), "\\s*,\\s*");
        String disseminatedQC = getParameter(DISSEMINATED_QCFLAG_PARAMETER);
        if (disseminatedQC != null) {
            this._disseminated_qcflag = CollectionUtil.stringToList(
                    disseminatedQC, "\\s*,\\s*");
            // we get the database parameters
            databaseParameter = getDatabaseParameters();
            try {
                // A failure to get the database manager is only logged, and dbm is then left null.
                dbm = (HSQLDatabaseManager) DatabaseManagerFactory
                .getInstance().get(databaseParameter);
            } catch (Exception e) {
                logger.error(e.getMessage());
                e.printStackTrace();
            }
        } else {
            throw new StorageUnitSessionException(
                    "dataset configuration is not complete: "
                    + DISSEMINATED_QCFLAG_PARAMETER
                    + " parameter not found");
        }
    }

    /**
     * @return the parameters used to get the database manager of the dataset
     */

    public abstract Map<String, String> getDatabaseParameters();

    /**
     * @return a map of {@link CodeVO.recordMetadata} as keys, and the matching attribute names in
     * the netcdf files
     */
    public abstract Map<CodeVO.recordMetadata, String> getRecordsMetadataMap();

    /**
     * release ressources
     */
    @Override
    public void finalize() throws Throwable {
        closeBase();
        super.finalize();
    }

    /**
     * when an {@link OceanotronReloadEndedEvent} event comes, connections to the database are cleaned
     * 
     * @param event
     */
    @Override
    public void onEvent(Object event) {
        if (event instanceof OceanotronReloadEndedEvent) {
            logger.debug("get OceanotronReloadEndedEvent in StorageUnitCacheManager.onEvent");
            DatabaseManagerFactory.getInstance().clean();
        }
    }

    public DataSetFeatureCollectionMetadataVO getDataSetMetadata() {
        return dataSetMetadata;
    }

    public List<String> getValuesMeasuresCriterias() {
        return valuesMeasuresCriterias;
    }

    /**
     * Returns 0 for identical names, 1 when they differ only by case (for example "Temp" and
     * "TEMP"), and -1 otherwise. Callers accept 0 and 1 alike.
     */
    private int compareNames(String reference, String name) {
        if (reference.equals(name)) {
            // ok
            return 0;
        } else if (reference.toUpperCase().equals(name.toUpperCase())) {
            // ok - case difference
            return 1;
        } else {
            // rejected
            return -1;
        }
    }

    /**
     * Builds phenomenonMapTemp for one file and keeps each GF3 name paired with one standard name
     * across files. Names are compared through the upper-cased keys of the two name maps, so case
     * alone never creates a new pairing. Returns true when at least one parameter is new or
     * matches its known pairing; parameters absent from the file are ignored.
     */
    protected boolean createAllPhenomenonsForNcFile(OceanSiteNetCDFUtilities nc) {

        // This is reset per file so only this file's phenomena are merged into dataset metadata
        // afterwards.
        phenomenonMapTemp = new LinkedHashMap<String, Phenomenon>();

        boolean isOk = false;

        String currentGF3name, currentStandardName, referenceStandardName;

        int matchSTDRes = -2;

        for (String paramName : this._disseminatedParamNamesAsGF3) {
            // metadata updating
            if (nc.isParameterInFileVariables(paramName)) {

                currentGF3name = paramName;
                currentStandardName = nc.getStandardName(paramName);

                // two mapping are used to find out redundancies (unique combination for name (int GF3)/standard name)

                // is GF3 name's known?
                if (phenoNames_GF3_STD_Map
                        .containsKey(currentGF3name.toUpperCase())) {

                    // Both maps store [standardName, GF3name], and STD_INDEX 0 selects the
                    // standard name.
                    referenceStandardName = phenoNames_GF3_STD_Map
                    .get(currentGF3name.toUpperCase())[this.STD_INDEX];

                    // do standard names match?
                    matchSTDRes = this.compareNames(referenceStandardName,
                            currentStandardName);

                    if (matchSTDRes == 0 || matchSTDRes == 1) {

                        isOk = true;

                        this.logger
                        .debug("phenomenon already known -> ok - stdName= "
                                + currentStandardName + " shortName= "
                                + currentGF3name);

                        // adding new phenomenon to the current list but without overloading one previously declared
                        this.phenomenonMapTemp.put(referenceStandardName,
                                this.phenomenonMapRead
                                .get(referenceStandardName));
                    } else {
                        logger.debug("phenomenon shortName  already known, but for a different standard name-> rejected - std name:"
                                + currentStandardName
                                + "- shortName :"
                                + currentGF3name);
                    }

                    // A known GF3 name is settled here, whether accepted or rejected, so the
                    // standard-name check below is not reached.
                    continue;

                }

                // standard name's known?
                if (phenoNames_STD_GF3_Map.containsKey(currentStandardName
                        .toUpperCase())) {

                    referenceStandardName = phenoNames_STD_GF3_Map
                    .get(currentStandardName.toUpperCase())[this.STD_INDEX];

                    // do standard names match?
                    matchSTDRes = this.compareNames(referenceStandardName,
                            currentStandardName);

                    // A standard name already paired with another GF3 name is skipped in both
                    // branches: nothing goes into phenomenonMapTemp and isOk is not set.
                    if (matchSTDRes == 0 || matchSTDRes == 1) {
                        continue;
                    } else {
                        logger.debug("phenomenon standard name already known, but for a different shortName -> rejected - std name:"
                                + currentStandardName
                                + "- shortName:"
                                + currentGF3name);
                        continue;
                    }
                }

                // OK no redundancies

                // we create a phenomenon  also adding it to the phenomenonMap & twin maps
                Phenomenon pheno = createPhenomenon(currentGF3name, nc);

                // The new pairing is recorded in both directions, so later files are checked
                // against it.
                this.phenomenonMapRead.put(pheno.getStandardName(), pheno);

                this.phenoNames_STD_GF3_Map.put(
                        currentStandardName.toUpperCase(), new String[] {
                                currentStandardName, currentGF3name });
                this.phenoNames_GF3_STD_Map.put(currentGF3name.toUpperCase(),
                        new String[] { currentStandardName, currentGF3name });

                // adding new phenomenon to the current list
                this.phenomenonMapTemp.put(currentStandardName,
                        this.phenomenonMapRead.get(currentStandardName));
                isOk = true;

            }
        }
        return isOk;

    }

    public Boolean isFeaturesTableCreated() {
        return this.featuresTableCreated;
    }

    /**
     * update of a metadata table in hsqldb
     * 
     * @param dataSetMetadata
     *            the dataSetMetadata to persist {@link DataSetFeatureCollectionMetadataVO}
     */
    public void updateBaseMetadata(DataSetFeatureCollectionMetadataVO dataSetMetadata) {
        // There is one row per dataset: DATASETID holds the dataset name and OBJ holds the whole
        // metadata object.
        Map<String, Object> record = new HashMap<String, Object>();
        record.put(METADATA_KEY, dataSetName);
        record.put(METADATA_VALUE, dataSetMetadata);

        if (!dbm.exists(METADATA_TABLE, dbm.getIndexationConnection())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Création de la table " + METADATA_TABLE);
            }
            Map<String, String> cols = new HashMap<String, String>();
            cols.put(METADATA_KEY, "VARCHAR(255)");
            // OTHER lets HSQLDB store the Java object itself in the column.
            cols.put(METADATA_VALUE, "OTHER");
            dbm.createTable(METADATA_TABLE, cols, dbm.getIndexationConnection());
            dbm.setPrimaryKey(METADATA_TABLE, METADATA_KEY, dbm.getIndexationConnection());
            dbm.insert(METADATA_TABLE, record, dbm.getIndexationConnection());
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Mise à jour de la table " + METADATA_TABLE);
            }
            dbm.persistWithPk(METADATA_TABLE, METADATA_KEY, record, dbm.getIndexationConnection());
        }
    }

    /**
     * Create MEASURES MODALITIES from metadata
     */
    protected abstract void createValuesMeasuresCriterias();

    /**
     * @return a {@link LinkedHashMap} containing parameter names and their type as Strings
     */
    public abstract LinkedHashMap<String, String> getParamTypes();

    protected abstract void createIndexesOnSpatioTemporalColumns();

    protected abstract Map<SpatioTemporalAxisNames, ParameterRangeVO> getSpatioTemporalRanges();

    protected abstract FeatureIndexEntity getNewFeatureIndexEntity(Map<String, Object> record);

    protected abstract Map<SpatioTemporalAxisNames, SingleCRS> getSpatioTemporalCRSMapTemp(OceanSiteNetCDFUtilities nc);

    /**
     * Extract proper metadata. The method retrieves name of metadata as used in storage, - which names should
     * be changed into the RecordMetadataVO.names namme
     * 
     * TODO : Renommer names en metadata - prefixed by temp ?
     * 
     * @param paramName
     * @param nc
     * @return a list of metadata (in {@link RecordMetadataVO})
     */
    protected abstract List<String> getMetadataNamesList(String paramName,
            OceanSiteNetCDFUtilities nc);

    /**
     * closes the open base (does nothing by default)
     */
    public void closeBase() {
    }

    /**
     * Drops the feature table named after dataSetName and removes this dataset's metadata row,
     * then calls closeBase.
     */
    public void destroy() {
        Connection connexion = dbm.getIndexationConnection();
        dbm.dropTable(dataSetName, connexion);
        dbm.deleteWithPk(METADATA_TABLE, METADATA_KEY, dataSetName, connexion);
        closeBase();
    }

    /**
     * Never returns null: a new empty metadata object is returned when the table or the stored
     * object is missing. Reads on a pool connection.
     */
    public DataSetFeatureCollectionMetadataVO getBaseMetadata() {
        DataSetFeatureCollectionMetadataVO dataSetMetadata = null;

        Connection connexion = dbm.getPoolConnexion();

        try {
            if (dbm.exists(METADATA_TABLE, connexion)) {
                Map<String, Object> record = dbm.selectAllWhereColumnEquals(
                        METADATA_TABLE, METADATA_KEY, dataSetName, connexion);
                dataSetMetadata = (DataSetFeatureCollectionMetadataVO) record
                .get(METADATA_VALUE);
            }

            if (dataSetMetadata == null) {
                dataSetMetadata = new DataSetFeatureCollectionMetadataVO();
            }

            return dataSetMetadata;

        } finally {
            if (connexion != null) {
                dbm.close(connexion);
            }
        }
    }

    /**
     * Returns null when no parameter map was given or the key is absent.
     */
    protected String getParameter(String parameterName) {
        return parameters != null ? parameters.get(parameterName) : null;
    }

    /**
     * A ManagerException is rethrown as the unchecked StorageUnitSessionException.
     */
    protected String getProperty(String propertyName) {
        try {
            return DataSetManager.getInstance()
            .getConfigProperty(propertyName);
        } catch (ManagerException e) {
            throw new StorageUnitSessionException(e);
        }
    }

    protected Phenomenon createPhenomenon(String oceanicCriteriaName,
            OceanSiteNetCDFUtilities nc) {
        String standardName = nc.getStandardName(oceanicCriteriaName);

        String shortname = nc.getShortName(oceanicCriteriaName);

        String description = nc.getDescription(oceanicCriteriaName);
        String authority = getProperty(PHENOMENON_AUTHORITY_PROPERTY);
        if (logger.isDebugEnabled()) {
            logger.debug("Création du phenomenon " + standardName
                    + " : shortName=" + shortname + ", description="
                    + description);
        }
        return new Phenomenon(shortname, description, authority, standardName);
    }

    protected Phenomenon createPhenomenon(String standardName,
            String shortname, OceanSiteNetCDFUtilities nc) {        
        String description = nc.getDescription(shortname);
        String authority = getProperty(PHENOMENON_AUTHORITY_PROPERTY);
        if (logger.isDebugEnabled()) {
            logger.debug("Création du phenomenon " + standardName
                    + " : shortName=" + shortname + ", description="
                    + description);
        }
        return new Phenomenon(shortname, description, authority, standardName);
    }

    /**
     * Returns null, not an empty list, when the dataset table does not exist.
     */
    protected List<Map<String, Object>> getRecordsByIds(List<String> featureId) {
        List<Map<String, Object>> records = null;
        Connection connexion = dbm.getPoolConnexion();

        try {
            if (dbm.exists(dataSetName, connexion)) {
                records = dbm.selectAllWhereColumnIn(dataSetName,
                        FeatureIndexEntity.getPrimaryKey(), featureId,
                        connexion);
            }

            return records;

        } finally {
            if (connexion != null) {
                dbm.close(connexion);
            }
        }
    }

    /**
     * Extract records according to id and spatio temporal criteria
     * 
     * @param featureId
     *            id to select
     * @param spatiotemporalCriteria
     *            spatio temporal criteria
     * @param selectedParametersCriteria
     *            parameters that must not be all null
     * @return list of records, or null if the dataset table does not exist
     */
    private List<Map<String, Object>> getRecordsByIdsAndSpatioTemporalCriteriaAndSelected(
            List<String> featureId,
            List<CriteriaSetVO> spatiotemporalCriteria,
            List<String> selectedParametersCriteria) {
        // The criteria are copied because their names are rewritten below into table column names,
        // which leaves the caller's list unchanged.
        List<CriteriaSetVO> spatiotemporalCriteriaSQL = cloneArrayList(spatiotemporalCriteria);
        List<Map<String, Object>> records = null;
        Connection connexion = dbm.getPoolConnexion();

        try {
            if (dbm.exists(dataSetName, connexion)) {

                for (int i = 0; i < spatiotemporalCriteriaSQL.size(); i++) {
                    CriteriaSetVO criterion = spatiotemporalCriteriaSQL.get(i);
                    // getNewFeatureIndexEntity(null) serves only to reach the column map that
                    // translates criteria names to columns.
                    criterion
                    .setCriteriaName(this
                            .getNewFeatureIndexEntity(null)
                            .getColumnsMap().get(
                                    criterion.getCriteriaName()));
                }
                records = dbm.selectwithIdAndSTCriteriaAndSelected(dataSetName,
                        FeatureIndexEntity.getPrimaryKey(), featureId,
                        selectedParametersCriteria,
                        spatiotemporalCriteriaSQL, connexion);

            }

            return records;

        } finally {
            if (connexion != null) {
                dbm.close(connexion);
            }
        }
    }

    public List<FeatureIndexEntity> getFeaturesByIdsAndSpatioTemporalCriteriaAndSelected(
            List<String> featureId,
            List<CriteriaSetVO> spatiotemporalCriteria,
            List<String> selectedParametersCriteria) {
        List<FeatureIndexEntity> featureIndexes = new ArrayList<FeatureIndexEntity>();

        List<Map<String, Object>> records = getRecordsByIdsAndSpatioTemporalCriteriaAndSelected(
                featureId, spatiotemporalCriteria, selectedParametersCriteria);
        if (records != null) {
            for (Map<String, Object> record : records) {
                featureIndexes.add(this.getNewFeatureIndexEntity(record));
            }
        }

        return featureIndexes;
    }

    /**
     * Extract features according to id
     * 
     * @param featureId
     *            id to select
     * @return {@link FeatureIndexEntity} list
     */
    public List<FeatureIndexEntity> getFeaturesByIds(List<String> featureId) {
        List<FeatureIndexEntity> featureIndexes = new ArrayList<FeatureIndexEntity>();
        List<Map<String, Object>> records = getRecordsByIds(featureId);
        if (records != null) {
            for (Map<String, Object> record : records) {
                // Only records whose TYPE value equals FEATURE_TYPE are turned into entities.
                if (FEATURE_TYPE.toString().equals(record.get("TYPE"))) {
                    featureIndexes.add(this.getNewFeatureIndexEntity(record));
                }
            }
        }
        records = null;
        return featureIndexes;
    }

    public List<CriteriaSetVO> cloneArrayList(List<CriteriaSetVO> list) {
        List<CriteriaSetVO> cloneSQL = new ArrayList<CriteriaSetVO>();

        for (int i = 0; i < list.size(); i++) {
            CriteriaSetVO clone = new CriteriaSetVO();
            clone.copy(list.get(i));
            cloneSQL.add(clone);
        }

        return cloneSQL;
    }

    protected void updateDataSetMetadataWithBase() {
    	if (logger.isInfoEnabled()) {
    		logger.info(MessagesBU.getString(
    				"NetCDFToFeature.metadataBaseUpdate", this.dataSetName));
    	}
    	Connection connexion = dbm.getIndexationConnection();
    	int numberOfFeatures = dbm.featuresNumberInTable(
    			dataSetName, connexion);
    	logger.info("nb features indexed in database: " + numberOfFeatures);
    	// An empty table resets metadata entirely, dropping phenomena, CRSs and record metadata
    	// gathered before.
    	if (numberOfFeatures == 0) {
    		dataSetMetadata = new DataSetFeatureCollectionMetadataVO();
    	}
    	dataSetMetadata.setDataSetName(this.dataSetName);
    	dataSetMetadata.setNumberOfFeatures(numberOfFeatures);
    	dataSetMetadata.setFeatureType(FEATURE_TYPE.toString());
    	dataSetMetadata
    	.setExternalDocumentation(getParameter(EXTERNAL_DOCUMENTATION_PARAMETER));
    	dataSetMetadata.setThesaurus(getProperty(THESAURUS_PROPERTY));

    	dataSetMetadata.setQualityProtocol(getProperty(QUALITY_PROTOCOL_PROPERTY));

    	// Ranges and platforms are computed only when rows exist; otherwise they stay as in the
    	// new object.
    	if (numberOfFeatures != 0) {
    		dataSetMetadata
    		.setSpatioTemporalParameterRanges(getSpatioTemporalRanges());
    		dataSetMetadata.setOceanicParameterRanges(getOceanicRanges());
    		// Optional metadata is replaced by an empty map on every update.
    		Map<String, Object> optionalMetadataMap = new LinkedHashMap<String, Object>();
    		dataSetMetadata.setOptionalMetadataMap(optionalMetadataMap);
    		dataSetMetadata.setPlatforms(dbm.getColumnUniqueValuesList(
    				dataSetName, FeatureIndexEntity.platformCode_columnName,
    				connexion));
    	}
    }

    /**
     * Prepares myImportIFManager for this dataset. It must run before
     * getIndexesToBeCreatedFromTable and createFeatures, which both use that manager.
     */
    protected void initImport(Connection connexion) {
        LinkedHashMap<String, String> paramTypes = getParamTypes();

        // we instantiate an IFManager to create the index file

        this.myImportIFManager = getNewImportIndexFilesManager();

        myImportIFManager.init(dataSetName, getParameter(INDEX_FILE_PARAMETER),
                dbm.getAssociatedIndexTableName(getParameter(INDEX_FILE_PARAMETER)), getParameter(FILES_FILTER_PARAMETER),
                getParameter(DISSEMINATED_PARAM_PARAMETER), dbm,
                getParameter(FTP_FOLDER_PARAMETER), getParameter(ROOT_FOLDER_PARAMETER), paramTypes,
                dataSetMetadata);

        // The index file is imported only if the database manager requires the temporary table
        if (dbm.mustCreateTempTable(getParameter(INDEX_FILE_PARAMETER)))
            myImportIFManager.importIndexInDatabase(connexion);

        // clean runs whether or not the index file was imported just above.
        myImportIFManager.clean(COL_DATASET_FILENAME, COL_DATASET_UPDATE, getDataSetMetadata(), connexion);

    }

    /**
     * Loads stored metadata, indexes new files when needed, then recomputes metadata from the
     * table. With firstLaunch true and a dataset name already in the stored metadata, no file is
     * indexed and the stored state is reused.
     */
    public void init(boolean firstLaunch) {
        List<Map<String, Object>> listAdd = null;

        // filling metadata from the dataset metadata table (if any)

        this.dataSetMetadata = getBaseMetadata();

        Connection connexion = dbm.getIndexationConnection();

        //instantiate and fill the IFManager and index-to-be-added lists for a new dataset
        boolean mustIndexInDatabase = !firstLaunch
        || this.dataSetMetadata.getDataSetName() == null;

        // A stored metadata object without a dataset name forces indexing, even on a first launch.
        if (mustIndexInDatabase) {
            initImport(connexion);
            listAdd = myImportIFManager.getIndexesToBeCreatedFromTable(connexion);

            // logging number of files to add
            logger.info("nb of files to add in " + this.dataSetName + ": "
                    + listAdd.size());

        }

        // filling the maps of standard names/GF3 names for phenoms
        // from dataset metadata
        Map<String, Phenomenon> phenomenonsMap = dataSetMetadata
        .getPhenomenonsAsMap();

        // The name maps are seeded from stored phenomena before createFeatures, so files indexed
        // now are checked against pairings accepted in earlier runs.
        for (String standardName : phenomenonsMap.keySet()) {
            Phenomenon pheno = phenomenonsMap.get(standardName);

            this.phenoNames_STD_GF3_Map.put(
                    pheno.getStandardName().toUpperCase(), new String[] {
                            pheno.getStandardName(), pheno.getShortName() });
            this.phenoNames_GF3_STD_Map.put(pheno.getShortName().toUpperCase(),
                    new String[] { pheno.getStandardName(),
                            pheno.getShortName() });
            this.phenomenonMapRead.put(standardName, pheno);
        }

        // creating the features and indexes in database if required
        if (mustIndexInDatabase) {
            createFeatures(listAdd);
        }

        // This runs after createFeatures so that the feature count, ranges and platforms include
        // rows inserted in this run.
        updateDataSetMetadataWithBase();

        // only if the table is not empty
        if (dbm.featuresNumberInTable(dataSetName, connexion) != 0) {
            logger.debug("number of features <>0 in NetCDFToProfileStorageUnitCacheManager");
            // filling valuesMeasuresCriterias
            createValuesMeasuresCriterias();
        }

        if (mustIndexInDatabase) {
            // The metadata row is rewritten only when indexing ran.
            updateBaseMetadata(dataSetMetadata);
        }

        // ...and finally emptying the index lists for memory cleaning
        listAdd = null;

        if (mustIndexInDatabase) {
            // These run last, once the feature table and the metadata row are written.
            dbm.addToList(getParameter(INDEX_FILE_PARAMETER));
            dbm.checkPoint(connexion);
        }
    }

    /**
     * Builds one range for each configured disseminated parameter that equals a phenomenon short
     * name, keyed by that phenomenon's standard name. Bounds come from the columns name + "MIN"
     * and name + "MAX", for example TEMPMIN and TEMPMAX for TEMP, and a null bound becomes NaN.
     * Parameters with no matching phenomenon are left out.
     */
    protected Map<String, ParameterRangeVO> getOceanicRanges() {

        Map<String, ParameterRangeVO> oceanicRanges;

        List<String> paramNames;

        Object min = null;
        Object max = null;

        Connection connexion = dbm.getPoolConnexion();

        try {
            oceanicRanges = new LinkedHashMap<String, ParameterRangeVO>();

            Map<String, Phenomenon> phenomenonsMap = dataSetMetadata
            .getPhenomenonsAsMap();

            paramNames = CollectionUtil.stringToList(
                    getParameter(DISSEMINATED_PARAM_PARAMETER), "\\s*,\\s*");

            for (String paramName : paramNames) {

                for (Phenomenon pheno : phenomenonsMap.values()) {
                    if (paramName.equals(pheno.getShortName())) {
                        min = dbm.selectMin(dataSetName, paramName + "MIN",
                                connexion);
                        max = dbm.selectMax(dataSetName, paramName + "MAX",
                                connexion);
                        min = (min == null) ? NUMERIC_FILL_VALUE : min;
                        max = (max == null) ? NUMERIC_FILL_VALUE : max;

                        oceanicRanges.put(pheno.getStandardName(),
                                new ParameterRangeVO(min, max));

                        // Only the first phenomenon with this short name is used.
                        break;
                    }
                }
            }
        } finally {
            if (connexion != null) {
                dbm.close(connexion);
            }
        }
        return oceanicRanges;
    }

    /**
     * Keeps the configured order. Names the file cannot resolve are dropped, so the result may be
     * shorter than _disseminated_parameters or empty.
     */
    protected List<String> getDisseminatedParametersVariableNamesFromStandardNames(
            OceanSiteNetCDFUtilities nc) {
        List<String> disseminatedParamNamesShort = new ArrayList<String>();

        for (String paramName : _disseminated_parameters) {
            String shortName = nc
            .getParameterNameFromStandardName(paramName);
            if (shortName != null) {
                disseminatedParamNamesShort.add(shortName);
            } else if (logger.isInfoEnabled()) {
                logger.debug("disseminated parameter " + paramName
                        + " not found in " + nc.getNetCDFFileName());
            }
        }

        return disseminatedParamNamesShort;
    }

    protected abstract List<String> getDisseminatedParametersNames(
            OceanSiteNetCDFUtilities nc);

    /**
     * common metadata filling method
     * 
     * @param nc
     *            OceanSiteNetCDFUtilities
     */
    protected void updateDataSetMetadataWithFile(OceanSiteNetCDFUtilities nc) {

        Map<String, RecordMetadataVO> recordMetadataMapTemp;
        RecordMetadataVO recordMetadata;
        List<String> featureMetadataListTemp;
        RecordMetadataVO recordMetadataVO;
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMapTemp;

        if (logger.isInfoEnabled()) {
            logger.info(MessagesBU.getString(
                    "NetCDFToFeature.metadataFileUpdate",
                    nc.getNetCDFFileName(), dataSetName));

        }

        // spatioTemporalCRS
        spatioTemporalCRSMapTemp = getSpatioTemporalCRSMapTemp(nc);

        // The first file sets the CRS map. Later files overwrite it axis by axis and only warn
        // when a CRS name changes.
        if (dataSetMetadata.getSpatioTemporalParameterCRSs() == null) {
            dataSetMetadata
            .setSpatioTemporalParameterCRSs(spatioTemporalCRSMapTemp);

        } else {
            Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = dataSetMetadata
            .getSpatioTemporalParameterCRSs();

            for (SpatioTemporalAxisNames spatioTemporalAxisName : spatioTemporalCRSMapTemp
                    .keySet()) {
                SingleCRS crsTemp = spatioTemporalCRSMapTemp
                .get(spatioTemporalAxisName);

                if (logger.isWarnEnabled()
                        && spatioTemporalCRSMap
                        .containsKey(spatioTemporalAxisName)
                        && !(spatioTemporalCRSMap.get(spatioTemporalAxisName)
                                .getName()).equals(crsTemp.getName())) {
                    logger.warn(MessagesBU.getString(
                            "StorageUnitSession.crsTypeChanged",
                            spatioTemporalAxisName, spatioTemporalCRSMap
                            .get(spatioTemporalAxisName), crsTemp));
                }
                spatioTemporalCRSMap.put(spatioTemporalAxisName, crsTemp);
            }

            dataSetMetadata
            .setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);
        }

        recordMetadataMapTemp = new LinkedHashMap<String, RecordMetadataVO>();

        for (String paramName : this._disseminatedParamNamesAsGF3) {
            // metadata updating
            if (nc.isParameterInFileVariables(paramName)) {
                recordMetadata = new RecordMetadataVO();
                recordMetadata.setMetadataNames(getMetadataNamesList(paramName,
                        nc));
                recordMetadata.setUnitsOfMeasure(nc.getUnitOfMeasure(paramName));
                // Entries are keyed by the variable's standard name, so of two variables sharing a
                // standard name only the last is kept.
                recordMetadataMapTemp.put(nc.getStandardName(paramName),
                        recordMetadata);                

                if (logger.isDebugEnabled()) {
                    logger.debug(paramName + " metadata names : " + recordMetadata.getMetadataNames() );
                }

            }
        }

        // adding time and depth metadata
        recordMetadataMapTemp = addTimeRecordMetadata(recordMetadataMapTemp, nc); // implementation in the specific subfamilies

        recordMetadataMapTemp = addDepthRecordMetadata(recordMetadataMapTemp, nc); // see also the comment above

        // adding measurement position
        recordMetadataMapTemp = addPositionRecordMetadata(
                recordMetadataMapTemp, nc);

        // Later files are merged entry by entry through the subclass's updateMetadata.
        if (dataSetMetadata.getRecordMetadatas() == null) {
            dataSetMetadata.setRecordMetadatas(recordMetadataMapTemp);
        } else {// metadata set is completed/updated
            Map<String, RecordMetadataVO> recordMetadataMap = dataSetMetadata
            .getRecordMetadatas();

            for (String metadataName : recordMetadataMapTemp.keySet()) {
                recordMetadataVO = recordMetadataMapTemp.get(metadataName);
                recordMetadataMap = this.updateMetadata(metadataName,
                        recordMetadataVO, recordMetadataMap);
            }

            dataSetMetadata.setRecordMetadatas(recordMetadataMap);
        }

        featureMetadataListTemp = new ArrayList<String>();

        // A supported feature metadata name is kept when its attribute exists in the file. The
        // stored list grows as a union without duplicates, in first-seen order.
        List<String> supportedMetadataList = Arrays
        .asList(getFeatureMetadata());

        for (String name : supportedMetadataList) {
            if (nc.isParameterInFile(CodeVO
                    .getFeatureMetadataAttributeCriteriaName(name))) {
                featureMetadataListTemp.add(name);
            }
        }

        if (dataSetMetadata.getFeatureMetadatas() == null) {
            dataSetMetadata.setFeatureMetadatas(featureMetadataListTemp);
        } else {
            List<String> featureMetadataList = dataSetMetadata
            .getFeatureMetadatas();
            for (String metadataName : featureMetadataListTemp) {
                if (!featureMetadataList.contains(metadataName)) {
                    featureMetadataList.add(metadataName);
                }
            }
            dataSetMetadata.setFeatureMetadatas(featureMetadataList);
        }
    }

    protected abstract String[] getFeatureMetadata();

    /**
     * Parse trajectorie file and create a map with information for profile or screen unit.<br>
     * Called only if the feature type is trajectory; does nothing by default.
     * 
     * @param nc
     *            dataset to read
     */
    protected void createTrajectoriesInformationMap(OceanSiteNetCDFUtilities nc) {
    }

    /**
     * @param listUpdates List of index for files, each index is a map with keys taken from INDEX_FILE,INDEX_UP ou INDEX_PARAM
     * @return the number of files to index and the number of skipped files
     */
    protected HashMap<String, Integer> createFeatures(
            List<Map<String, Object>> listUpdates) {

        OceanSiteNetCDFUtilities nc = null;

        int nbFiles;
        // Starting at -1 makes the first indexed file always pass the iFile > curFileNb check.
        int curFileNb = -1; // index of the last file whose parameter columns were checked
        int skippedFiles = 0;
        HashMap<String, Integer> filesStates = new HashMap<String, Integer>();
        List<String> knownDisseminatedParamNamesAsGF3 = new ArrayList<String>();
        List<String> neededNewColumns = new ArrayList<String>();

        Connection connexion = dbm.getIndexationConnection();

        if (logger.isInfoEnabled()) {
            logger.info(MessagesBU.getString(
                    "NetCDFToFeature.indexBaseUpdate", this.getParameter(INDEX_FILE_PARAMETER)));
        }

        //Reading of updates list
        if (listUpdates != null && !listUpdates.isEmpty()) {
            nbFiles = listUpdates.size();
            filesStates.put("NB FILES", nbFiles);
            for (int iFile = 0; iFile < nbFiles; iFile++) {
                try {
                    logger.debug("file no" + iFile + " on " + nbFiles);
                    // Per-file state kept by subclasses is cleared before anything from this file
                    // is read.
                    resetValuesFromNetCDF();

                    // get a NetCDF file open in reading mode
                    String fileName = (String) listUpdates.get(iFile).get(
                            "FILE_NAME");

                    try {
                    	nc = getOceanNetCDFUtilities(fileName);
                    } catch (IOException e) { // case when we can not open the file: skip to the next file in the list
                    	// A file that cannot be opened is skipped without being counted in
                    	// NBFILES_SKIPPED. The finally block still runs on continue.
                    	logger.warn(MessagesBU.getString("StorageUnitSession.fileInIndexNotFound", fileName));
                    	if (nc != null) {
                    		nc.close();
                    	}
                    	continue;
                    } catch (NetcdfFileException e) { // case when we can not open the file (and it is NOT an I/O issue?): skip to the next file in the list
                    	logger.warn("StorageUnitSession error in file " + fileName + ": " + e.getMessage());
                    	if (nc != null) {
                    		nc.close();
                    	}
                    	continue;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("File : " + nc.getNetCDFFileName()
                                + ", features : "
                                + nc.getNumberOfFeatures() + ", stations : "
                                + nc.getNumberOfStations());
                    }

                    // Get the freshly parsed list of disseminated parameters from the NetCDF file
                    _disseminatedParamNamesAsGF3 = getDisseminatedParametersNames(nc);

                    if (FEATURE_TYPE.equals(FeatureType.TRAJECTORY)) {
                        createTrajectoriesInformationMap(nc);
                    }

                    // get the list of parameters in the PARAMETERS field,
                    // allowing us to determine if it is an addition or a modification?

                    Map map = listUpdates.get(iFile);
                    ImportIndexFilesManager myImportIFManager = this.myImportIFManager;
                    // If the row has no PARAMETERS value, the replaceAll calls below throw and the
                    // outer catch counts the file in NBFILES_SKIPPED.
                    _phenosFromIndexFile = (String) map
                    .get(COL_DATASET_PARAM);

                    for (CodeVO.recordMetadata flag : this.getRecordsMetadataMap()
                            .keySet()) {
                        // Every whitespace-delimited word ending in a record-metadata attribute
                        // name is removed, together with the whitespace after it. The attribute
                        // name goes into the regex unquoted. Example with an attribute name "_QC":
                        // "TEMP TEMP_QC PSAL" becomes "TEMP PSAL".
                        _phenosFromIndexFile = _phenosFromIndexFile
                        .replaceAll("\\w+"
                                + this.getRecordsMetadataMap().get(
                                        flag) + "(\\s|$)", "");
                    }

                    // Whitespace runs become commas. Removing a final word therefore leaves a
                    // trailing comma: "TEMP PSAL_QC" becomes "TEMP " and then "TEMP,".
                    _phenosFromIndexFile = _phenosFromIndexFile.replaceAll(
                            "\\s+", ",");

                    // now, change attribute names into phenomenon names and set it into index map
                    _phenosFromIndexFile = getPhenosFromIndexFileAsGF3(
                            _phenosFromIndexFile, nc);

                    // The caller's row is rewritten in place, so listUpdates holds the converted
                    // parameter string afterwards.
                    listUpdates.get(iFile).put(COL_DATASET_PARAM,
                            _phenosFromIndexFile);

                    // Timestamp.toString() prints date, a space, time and a fraction of at least
                    // one digit, which is the shape dateFormatter2 reads. The text is read as UTC.
                    DateTime date = dateFormatter2
                    .withZone(dateZone)
                    .parseDateTime(
                            ((Timestamp) listUpdates.get(iFile).get("DATE_UPDATE"))
                            .toString());


                    // read platform name
                    String platformName = (String) nc.getAttributOrVariableFromNetCDF(CodeVO
                            .getFeatureCoreAttributeCriteriaName("platform_number"));

                    // get number of features from file
                    int nbFeatures = getNumberOfFeatures(nc);
                    logger.debug("nb features: " + nbFeatures);

                    boolean oneDisseminatedParamFoundInThisFile = false; // keep track of whether
                    // at least one of the disseminated phenoms is defined in the netcdf file

                    // we first update the disseminated parameter list for the file
                    // if the params and their units are consistent
                    try {
                        oneDisseminatedParamFoundInThisFile = createAllPhenomenonsForNcFile(nc);
                    } catch (Exception e) {
                        logger.error("error while updating metadata from file "
                                + nc.getNetCDFFileName());
                        logger.error(e.getMessage());
                    }

                    // A file where no disseminated parameter was accepted, or where the check
                    // threw, is skipped without being counted in NBFILES_SKIPPED.
                    if(oneDisseminatedParamFoundInThisFile) { // if none of the disseminated vars  are found , forget about this file

                        // read values that are shared by all the features of the file
                        try {
                            // A failure here is only logged, and indexing of this file's features
                            // goes on.
                            readAllFeaturesCommonVars(nc);
                        } catch (Exception e) {
                            logger.error("error while reading features common vars");
                            logger.error(e.getMessage());
                        }

                        boolean atLeastOneFeatureIndexed = false;

                        // loop on the features
                        for (int featureNumber = 0; featureNumber < nbFeatures; featureNumber++) {

                            //create the object that contains indexation data
                            FeatureIndexEntity featureIndex = getIndexEntityInstance();
                            featureIndex.setId(null);
                            featureIndex.setType(FEATURE_TYPE.toString());
                            featureIndex.setPlatformCode(platformName);
                            featureIndex.setFileName(fileName);
                            featureIndex.setFileIndex(featureNumber);
                            featureIndex.setFileUpTime(date);

                            // fill indexation data
                            try {
                                featureIndex = fillFeatureIndex(nc, featureIndex); 
                            } catch (Exception e) { // case when we can not read some required field in the current feature 
                            	// (=> skip feature, not file)
                            	logger.error("feature skipped: " + e.getMessage());
                            	continue;
                            }

                            // This is set only after fillFeatureIndex succeeds. A file whose
                            // features all fail leaves dataset metadata and phenomena untouched.
                            atLeastOneFeatureIndexed = true;
                            // set phenoList and get value ranges
                            featureIndex = setPhenoListAndRanges(nc, featureIndex);
                            if (logger.isDebugEnabled()) {
                                logger.debug(" Feature : "
                                        + featureIndex.getId()
                                        + ", platform : "
                                        + featureIndex.getPlatformCode());
                            }

                            // Create the profile table and indexes on spatio temporal columns
                            if (!isFeaturesTableCreated()) {

                                // The table is created at most once per run.
                                // knownDisseminatedParamNamesAsGF3 then starts from the parameters
                                // of the file that created it.
                                if (!dbm.exists(dataSetName, connexion)) {
                                    myImportIFManager.createFeatureTable(featureIndex, dataSetName);

                                    this.createIndexesOnSpatioTemporalColumns();

                                    // This assigns the same list object, not a copy, so later
                                    // addAll calls grow it.
                                    knownDisseminatedParamNamesAsGF3 = _disseminatedParamNamesAsGF3;
                                    curFileNb = iFile;
                                    this.featuresTableCreated = true;
                                } else { // we keep track of disseminated parameters which already belong to the table
                                    // With a table that already exists, a parameter counts as
                                    // known when its column name + "MIN" is present; for example,
                                    // TEMP is known if TEMPMIN exists.
                                    for (String phenoNames : _disseminatedParamNamesAsGF3) {
                                        if (dbm.existsColumn(dataSetName,
                                                phenoNames + "MIN", connexion)) {
                                            knownDisseminatedParamNamesAsGF3
                                            .add(phenoNames);
                                        }
                                    }
                                }
                            }

                            // add optional  parameters columns to table (if any)
                            if (iFile > curFileNb) {
                                // This runs once per file, because curFileNb is moved to iFile
                                // below. The file that created the table already set curFileNb, so
                                // its own parameters are taken as known.
                                neededNewColumns = getColumnsToCreate(knownDisseminatedParamNamesAsGF3);

                                if (neededNewColumns.size() > 0) {
                                    myImportIFManager.addMinMaxParamColumnsToTable(dataSetName, neededNewColumns);
                                    knownDisseminatedParamNamesAsGF3.addAll(neededNewColumns);
                                }
                                curFileNb = iFile;
                            }

                            // do the insertion in the database
                            dbm.insert(dataSetName, featureIndex.getRecordMap(),
                                    connexion);

                        } // end loop on features

                        if(atLeastOneFeatureIndexed) {                        	
                        	// global metadata update at the file level
                        	updateDataSetMetadataWithFile(nc);
                        	// The first file with phenomena sets them from a copy of
                        	// phenomenonMapTemp. Later files merge each entry through
                        	// PhenomenonHelper.updatePhenomenon.
                        	if (dataSetMetadata.getPhenomenonsAsMap().isEmpty() == true) {
                        		// set values as they are
                        		dataSetMetadata
                        		.setPhenomenons(PhenomenonHelper
                        				.createPhenomenon(new LinkedHashMap<String, Phenomenon>(
                        						phenomenonMapTemp)));
                        	} else {
                        		// completing metadata phenomenons by adding different
                        		// parameters
                        		Phenomenon phenomenon = dataSetMetadata
                        		.getPhenomenons();
                        		for (String phenomenonName : phenomenonMapTemp
                        				.keySet()) {
                        			phenomenon = PhenomenonHelper
                        			.updatePhenomenon(
                        					phenomenon,
                        					phenomenonMapTemp.get(phenomenonName));
                        		}

                        		// saving new phenomenons....
                        		dataSetMetadata.setPhenomenons(phenomenon);
                        	}
                        } // end if atLeastOneFeatureIndexed
                    } else {
                    	logger.info("none of the disseminated phenomenons has been found in: " + nc.getNetCDFFileName() + " -- skip file" );                          
                    } // end if(oneDisseminatedParamFoundInThisFile)

                    nc.close(); // we are done with the current netcdf file
                } catch (Exception e) { // log other kinds of exceptions
                	if (nc != null) {
                		nc.close();
                	}
                	// Only the last path segment is logged. The split uses the platform
                	// File.separator, quoted so a backslash is not read as a regex escape.
                	String[] fileNameSplit = ((String) listUpdates.get(iFile)
                			.get("FILE_NAME"))
                			.split(Pattern.quote(File.separator));
                	logger.warn(e.getMessage());
                	logger.warn("error on file: "
                			+ fileNameSplit[fileNameSplit.length - 1]
			                                + " -- skip file");                		      
                	// Only files failing inside this try are counted. Open failures and files
                	// without disseminated parameters are not.
                	skippedFiles++;

                } finally {
                	// The finally block closes nc on every path, including the continue branches.
                	if (nc != null) {
                		nc.close();
                	}
                }
            } // end loop on number of files

            nc = null;

        } // end if listUpdates null or empty

        // NBFILES_SKIPPED is always present; "NB FILES" is present only when listUpdates held at
        // least one row.
        filesStates.put("NBFILES_SKIPPED", skippedFiles);
        return filesStates;
    }

    /**
     * Returns the current file's parameters that are not yet in the known list, in the file's
     * order.
     */
    protected List<String> getColumnsToCreate(
            List<String> knownDisseminatedParamNamesAsGF3) {
        List<String> colToAdd = new ArrayList<String>();
        for (String currentParam : _disseminatedParamNamesAsGF3) {
            if (!knownDisseminatedParamNamesAsGF3.contains(currentParam)) {
                colToAdd.add(currentParam);
            }
        }
        return colToAdd;
    }

    /**
     * @param phenosFromIndexFile phenomenons read in the index file (as parameter names) 
     * @param nc netcdf file
     * @return the phenomenons as GF3 names (unchanged by default)
     */
    protected String getPhenosFromIndexFileAsGF3(String phenosFromIndexFile, OceanSiteNetCDFUtilities nc) {
        return phenosFromIndexFile;
    }

    /**
     * Get the platform name from the attributes of the NetCDF file.
     * 
     * @param nc
     * @return the platform name
     */
    protected String getPlatformName(OceanSiteNetCDFUtilities nc) {
        return (String) nc.getAttributOrVariableFromNetCDF(CodeVO
                .getFeatureCoreAttributeCriteriaName("platform_number"));
    }

    public List<String> getDisseminatedQcFlags() {
        return this._disseminated_qcflag;
    }

    protected abstract OceanSiteNetCDFUtilities getOceanNetCDFUtilities(String fileName) throws IOException, NetcdfFileException;

    /**
     * merges a record metadata into the record metadata map
     * @param name
     * @param recordMetadataToMerge
     * @param recordMetadataMap
     * @return the updated record metadata map
     */
    protected abstract Map<String, RecordMetadataVO> updateMetadata(String name,
    		RecordMetadataVO recordMetadataToMerge,
    		Map<String, RecordMetadataVO> recordMetadataMap);

    /**
     * Abstract method called in updateDataSetMetadataWithFile
     * @param recordMetadataMapTemp
     * @param nc
     * @return complemented recordMetadataMapTemp
     */
    protected abstract Map<String, RecordMetadataVO> addTimeRecordMetadata(Map<String, RecordMetadataVO> recordMetadataMapTemp,
            OceanSiteNetCDFUtilities nc);

    protected abstract Map<String, RecordMetadataVO> addDepthRecordMetadata(Map<String, RecordMetadataVO> recordMetadataMapTemp, OceanSiteNetCDFUtilities nc);

    protected abstract Map<String, RecordMetadataVO> addPositionRecordMetadata(Map<String, RecordMetadataVO> recordMetadataMapTemp,
            OceanSiteNetCDFUtilities nc);

    /**
     * reset values  between file loads
     */
    protected abstract void resetValuesFromNetCDF();

    /**
     * @param nc
     * @return either the number of profiles or trajectories in the netcdf file 
     */
    protected abstract int getNumberOfFeatures(OceanSiteNetCDFUtilities nc);

    /**
     * @return an instance of a FeatureIndexEntity or one of its subclasses
     */
    protected abstract FeatureIndexEntity getIndexEntityInstance();

    /**
     * fills the indexation data of a feature from the netcdf file
     * 
     * @param nc
     * @param featureIndex
     * @return the filled feature index
     */
    protected abstract FeatureIndexEntity fillFeatureIndex(
            OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex) throws Exception;

    protected abstract FeatureIndexEntity setPhenoListAndRanges(
            OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex);

    protected abstract String getPhenoList(OceanSiteNetCDFUtilities nc);

    protected abstract void readAllFeaturesCommonVars(
            OceanSiteNetCDFUtilities nc);

    protected abstract ImportIndexFilesManager getNewImportIndexFilesManager();

}
