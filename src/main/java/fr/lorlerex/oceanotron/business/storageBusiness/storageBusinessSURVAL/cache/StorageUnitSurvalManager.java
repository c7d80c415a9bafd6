/*
 * Gives access to the Surval data and metadata of one dataset. The constructor checks the dataset
 * parameters, keeps the quality flags to disseminate and builds a SurvalDatabaseManager from the
 * same parameters. init must run next: it fills dataSetMetadata with the feature count, phenomena,
 * ranges, CRSs, record metadata and platforms, then builds valuesMeasuresCriterias from that
 * metadata. Query methods such as getLightFeature, getMeasuresfromCriteria and
 * getFeaturesIDFromCriteria pass their work to the database manager along with the stored
 * FEATURE_TYPE. phenomenonMap is filled by createAllPhenomenonsForDataset and handed on to the
 * metadata's CompositePhenomenon.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL.cache;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultGeographicCRS;
import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.SingleCRS;

/**
 * 
 * Access to Surval data and dataset metadata stored in the database
 * 
 */
public class StorageUnitSurvalManager {

	private static Log logger = LogFactory.getLog(StorageUnitSurvalManager.class);

	/** The Constant NUMERIC_FILL_VALUE. */
	protected static final Double NUMERIC_FILL_VALUE = Double.NaN;
	
	/** The Constant Z_VALUE. */
	public static final Double Z_VALUE = 0.0d;

	public static Integer ID_EXPOSANT = 6;
	// surval constants used in Surval voValueObjects
	public static final String QUALITY_FLAG_SUFFIXE = "quality_flag";
	protected static final String ORACLE_JDBC_DRIVER = "oracle.jdbc.driver.OracleDriver";
	
	/**
	 * The parameter key for the disseminated quality flags. Unlike the other required keys, it
	 * only has to be present, not non-empty; the constructor splits its value on commas into
	 * disseminatedQc.
	 */
	protected static final String DISSEMINATED_QCFLAG = "DISSEMINATED_QCFLAG";

	
	protected static final String PRODUCT_ID_PARAMETER = "PRODUCT_ID";
	protected static final String PROGRAM_PARAMETER = "PROGRAM";
	public static final String SCHEMA_OWNER_PARAMETER = "SCHEMA_OWNER";
	public static final String DATASOURCE_PARAMETER   = "DATASOURCE";
	/**
	 * Set once by the constructor. It is passed to every feature and record query of the database
	 * manager and written into the dataset metadata as its feature type.
	 */
	protected String FEATURE_TYPE = null;
	

	public static String PHENOMENON_AUTHORITY_PROPERTY = "Quadrige";
	
	protected static String THESAURUS_PROPERTY = "Quadrige";
	protected static String PRODUCT_ID_TOKEN = "%product_id%";
	/**
	 * updateDataSetMetadataWithBase replaces the token with the PRODUCT_ID parameter, so a product
	 * id of X1 gives "surval X1 quality assesment".
	 */
	protected static String QUALITY_PROTOCOL_PROPERTY = "surval " + PRODUCT_ID_TOKEN + " quality assesment";
	protected static String EXTERNAL_DOCUMENTATION = "http://www.documentation.example/surval2/accueil.jsp";

	public String dataSetName = null;
	protected DataSetFeatureCollectionMetadataVO dataSetMetadata = null;
	/**
	 * Starts empty and is replaced as a whole by createValuesMeasuresCriterias during init.
	 */
	protected List<String> valuesMeasuresCriterias = null;
	
	protected SurvalDatabaseManager dbmSurval	= null;
	
	protected Map<String, String> parameters = null;
	
	/**
	 * Keyed by standard name and kept in the order rows come from the database. A later row with
	 * the same standard name replaces the earlier entry but keeps its position.
	 */
	private Map<String, Phenomenon> phenomenonMap = new LinkedHashMap<String, Phenomenon>();
	/**
	 * String.matches must match the whole name, so "TEMP_1" passes while "chl-a" or a name with a
	 * space fails. The phenomenon, range and record metadata loops all skip names that fail, which
	 * keeps their keys consistent.
	 */
	public static String NAMING_RULE = "[a-zA-Z0-9_]*";
	
	/**
	 * Prints year, month and day separated by slashes, with month and day padded to two digits; 7
	 * March 2010 prints as "2010/03/07".
	 */
	protected DateTimeFormatter dateFormatter2 = new DateTimeFormatterBuilder().appendYear(2, 2).appendLiteral('/').appendMonthOfYear(2).appendLiteral('/').appendDayOfMonth(2).toFormatter();
	protected DateTimeZone dateZone = DateTimeZone.UTC;

	/**
	 * The flag values from the DISSEMINATED_QCFLAG parameter, in the order given. The getter
	 * returns this list itself, not a copy.
	 */
	private ArrayList<String> disseminatedQc;

    public ArrayList<String> getDisseminatedQc() {
        return disseminatedQc;
    }

    /**
	 * Instantiates a new storage unit manager for Surval datasets.
	 * 
	 * @throws Exception
	 */
	public StorageUnitSurvalManager(String dataSetName, Map<String, String> parameters, String featureType) throws Exception {
		// All parameter checks run before any field is set, so a missing key makes construction
		// fail with an Exception that names the key. PRODUCT_ID, PROGRAM and DATASOURCE must also
		// be non-empty.
		super();
		
		// check parameters
		if (!parameters.containsKey(PRODUCT_ID_PARAMETER) || parameters.get(PRODUCT_ID_PARAMETER).length() == 0)
			throw new Exception(PRODUCT_ID_PARAMETER + " dataset parameter not found");
		if (!parameters.containsKey(PROGRAM_PARAMETER) || parameters.get(PROGRAM_PARAMETER).length() == 0)
			throw new Exception(PROGRAM_PARAMETER + " dataset parameter not found");
        if (!parameters.containsKey(DATASOURCE_PARAMETER) || parameters.get(DATASOURCE_PARAMETER).length() == 0)
            throw new Exception(DATASOURCE_PARAMETER + " datasource parameter not found");
		if (!parameters.containsKey(DISSEMINATED_QCFLAG))
			throw new Exception(DISSEMINATED_QCFLAG + " dataset parameter not found");


        this.parameters = parameters;
        this.dataSetName = dataSetName;
        this.FEATURE_TYPE = featureType;

        this.dataSetMetadata = new DataSetFeatureCollectionMetadataVO();
        this.valuesMeasuresCriterias = new ArrayList<String>();

        String disseminatedQcFlags = getParameter(DISSEMINATED_QCFLAG);

        // String.split drops trailing empty strings and does not trim, so "1,2," yields "1" and
        // "2", while "1, 2" keeps " 2" with its leading space.
        String[] qcs = disseminatedQcFlags.split(",");
        this.disseminatedQc = new ArrayList<String>();
        for(String qc : qcs) {
            disseminatedQc.add(qc);
        }

        // surval database connection
        try
        {
            // If building the database manager fails, the error is logged and rethrown so that
            // construction fails with the real cause.
            this.dbmSurval = new SurvalDatabaseManager(parameters);
        }
        catch (Exception e)
        {
        	// The database manager failure is logged with the dataset name and then rethrown
        	// unchanged, so the caller sees the original cause.
        	logger.error("error while getting SurvalDatabaseManger for dataset " +
        			dataSetName + " check dataset configuration");
        	logger.error(e.getMessage());
        	throw e;
        }
	}
	

	/**
	 * Builds the phenomenons of the dataset from the database.
	 * 
	 * @return false if the database returned no phenomenon
	 */
	protected boolean createAllPhenomenonsForDataset() {
		// Returns false when the database gives null or no rows; updateDataSetMetadataWithBase
		// turns that into an exception. Rows whose standard name fails NAMING_RULE are skipped,
		// but the method still returns true if every row is skipped.
		List< Map<String, Object>> dbPhenomList = dbmSurval.getAllPhenomenonsForDataset();
		
		if (dbPhenomList == null || dbPhenomList.size() == 0)
			return false;
		
		for (Map<String, Object> dbPhenom : dbPhenomList)
		{
			String standardName = (String) dbPhenom.get(SurvalDatabaseManager.PHENOMENON_STANDARD_NAME);
			if (!standardName.matches(NAMING_RULE))
			{
				continue;
			}
			String shortName = (String) dbPhenom.get(SurvalDatabaseManager.PHENOMENON_SHORT_NAME);
			String description = (String) dbPhenom.get(SurvalDatabaseManager.PHENOMENON_DESCRIPTION);
			// Each phenomenon takes PHENOMENON_AUTHORITY_PROPERTY as its authority and the
			// database standard name as its standard name.
			Phenomenon aPhenom = new Phenomenon(shortName, description,
					PHENOMENON_AUTHORITY_PROPERTY, standardName);
			phenomenonMap.put(aPhenom.getStandardName(), aPhenom);
		}
		return true;
	}
	
	/**
	 * 
	 * @return
	 */
	public PreparedStatement prepareStatementGetLightFeature() throws SQLException {

		// The caller keeps this statement and passes it back to getLightFeature for each feature,
		// so it can be reused across features.
		return dbmSurval.prepareStatementGetLightFeature();
	}
	
	/**
	 * 
	 * @param selectedParametersCriteria
	 * @param spatiotemporalCriteria
	 * @param valuesMeasuresCriteria
	 * @return
	 */
	public PreparedStatement prepareStatementGetFeatureWithRecords(List<String> selectedParametersCriteria, List<CriteriaSetVO> spatiotemporalCriteria, List<CriteriaSetVO> valuesMeasuresCriteria) throws SQLException {
		// FEATURE_TYPE is added here so that callers only supply the parameter, spatio-temporal
		// and value criteria.
		return dbmSurval.prepareStatementGetFeatureWithRecords(FEATURE_TYPE, selectedParametersCriteria, spatiotemporalCriteria, valuesMeasuresCriteria);
	}
	
	/**
	 * Fills a feature from database
	 * 
	 * @param FeatureId
	 *            the feature identifiant
	 * @param feature
	 *            the feature to fill
	 * @param preparedStatementGetLightFeature
	 *            the prepared statement
	 * @return the feature
	 * @throws Exception
	 */
	  
	public AbstractFeature getLightFeature(String FeatureId, AbstractFeature feature, PreparedStatement preparedStatementGetLightFeature) 
			throws Exception {
		
		// Every returned row overwrites the same fields of the feature, so with several rows the
		// last one wins. With no rows the feature comes back unchanged.
		ResultSet dbFeature = dbmSurval.getLightFeature(FeatureId, preparedStatementGetLightFeature);
		
		// should be only one geometry
	    	
	    while (dbFeature.next()) {
	    	feature.setId(String.valueOf(FeatureId));
	    	String name = dbFeature.getString(SurvalDatabaseManager.FEATURE_NAME);
	    	feature.setName(name);
	    	// The database feature name serves as the name, the description and the platform code.
	    	feature.setDescription(name);
	    	feature.setPlatformCode(name);
	    	
			// The matrix code and description become the feature-of-interest metadata, matching
			// the three feature metadata names that updateDataSetMetadataWithBase declares.
			feature.addToOptionalMetadataMap(CodeVO.featureMetadata.featureOfInterest_type_code.name(), dbFeature.getString(SurvalDatabaseManager.MATRIX_NM));
			feature.addToOptionalMetadataMap(CodeVO.featureMetadata.featureOfInterest_type_description.name(), dbFeature.getString(SurvalDatabaseManager.MATRIX_DC));
			feature.addToOptionalMetadataMap(CodeVO.featureMetadata.featureOfInterest_type_authority.name(), PHENOMENON_AUTHORITY_PROPERTY);
	    	
			((OceanotronPointSeriesFeatureVO) feature).setTimeCoordinateReferenceSystem((DefaultTemporalCRS)OceanotronCRS.TEMPORAL());
			// The casts need the feature to be an OceanotronPointSeriesFeatureVO. A null
			// coordinate column becomes NaN through NUMERIC_FILL_VALUE, and the NaN test then
			// throws StorageUnitSessionException. Fields already set from that row stay on the
			// feature.
			BigDecimal lonValue = dbFeature.getBigDecimal(SurvalDatabaseManager.FEATURE_LON);
			Double longitude = lonValue != null ? lonValue.doubleValue() : NUMERIC_FILL_VALUE;
            
			if(Double.isNaN(longitude)) {
            	logger.error(" no longitude value found");
				throw new StorageUnitSessionException( "no longitude value found" + " - ");
			}
			
			BigDecimal latValue = dbFeature.getBigDecimal(SurvalDatabaseManager.FEATURE_LAT);
			Double latitude = latValue != null ? latValue.doubleValue() : NUMERIC_FILL_VALUE;
			if(Double.isNaN(latitude)) {
				logger.error(" no latitude value found");
				throw new StorageUnitSessionException( "no latitude value found" + " - ");
			}
			
			// The position is built longitude first, and depth is fixed at Z_VALUE, which is 0.0.
			LonLatPosition location = new LonLatPositionImpl(longitude, latitude);
			((OceanotronPointSeriesFeatureVO) feature).setLocation((DirectPosition) location);
			((OceanotronPointSeriesFeatureVO) feature).setZ(Z_VALUE);
	    }
		
	    return feature;
	}
	
	/**
	 * From Query on measure criteria, gets the list of values.
	 * 
	 * @param criteriaNamesList
	 *            the criteria names
	 * @param feature
	 *            the feature
	 * @return the measures
	 */
	
	public ResultSet getMeasuresfromCriteria(List<String> criteriaNamesList, AbstractFeature feature, List<CriteriaSetVO> valuesMeasuresCriteria,
										List<CriteriaSetVO> spatiotemporalCriteria, PreparedStatement prepareStatementGetFeatureWithRecords) {

		// Only the feature's id is taken from the feature. The ResultSet from the database manager
		// is returned as is, for the caller to read and close.
		return dbmSurval.getRecords(criteriaNamesList, feature.getId(), valuesMeasuresCriteria, spatiotemporalCriteria, FEATURE_TYPE, prepareStatementGetFeatureWithRecords);
	}
	
	public List<String> getFeaturesIDFromCriteria(List<String> idCriteria, List<CriteriaSetVO> spatiotemporalCriteriaList, List<CriteriaSetVO> valueMeasureCriterialist) {

		List<String> featuresList = new ArrayList<String>();
		List< Map<String, Object> > dbFeaturesList = this.dbmSurval.getFeaturesIdFromCriteria(idCriteria, spatiotemporalCriteriaList, valueMeasureCriterialist, FEATURE_TYPE);
		for (Map<String, Object> dbFeatures: dbFeaturesList) {
			// Each FEATURE_ID comes back as a BigDecimal. toPlainString avoids exponent notation,
			// so 1E+3 becomes "1000" rather than "1E+3".
			String featuresId = ((BigDecimal)dbFeatures.get(SurvalDatabaseManager.FEATURE_ID)).toPlainString();
			featuresList.add(featuresId);
		}
		logger.info("found " + featuresList.size() + " features matching criteria");
		return featuresList;
	}
	
	/**
	 * Gets unit of measure of Measure criterias.
	 * 
	 * @param criteriaName
	 *            the criteria
	 * @return String Unit of Measure
	 */
	public String getUnitOfMeasure(String criteriaName) {
		// Depends on init having filled the record metadata. A name with no entry makes get return
		// null, and the call then throws NullPointerException.
		return dataSetMetadata.getRecordMetadatas().get(criteriaName).getUnitsOfMeasure();
	}
	
	/**
	 * Accesseur de l'attribut data set feature metadata.
	 * 
	 * @return data set feature metadata
	 */
	public DataSetFeatureCollectionMetadataVO getDataSetMetadata() {
		return dataSetMetadata;
	}
	
	/**
	 * Builds the dataSetFeatureMetadata.
	 * 
	 * @throws Exception 
	 */
	protected void updateDataSetMetadataWithBase() throws Exception {
		
		// Each setter runs in turn. If no phenomenon is found, the exception below leaves the
		// metadata partly filled by the setters before it.
		dataSetMetadata.setFeatureType(FEATURE_TYPE);
		dataSetMetadata.setExternalDocumentation(EXTERNAL_DOCUMENTATION);
		dataSetMetadata.setThesaurus(THESAURUS_PROPERTY);
		dataSetMetadata.setQualityProtocol(QUALITY_PROTOCOL_PROPERTY.replace(PRODUCT_ID_TOKEN, parameters.get(PRODUCT_ID_PARAMETER)));
		dataSetMetadata.setDataSetName(dataSetName);

		dataSetMetadata.setNumberOfFeatures(getNumberOfFeatures());

		// Phenomena must be built before valuesMeasuresCriterias, because
		// createValuesMeasuresCriterias reads them back from the metadata.
		if (!createAllPhenomenonsForDataset()) {
			throw new Exception("No Valid Phenomenons For Dataset");
		}
		CompositePhenomenon compositePhenomenon = new CompositePhenomenon();
		compositePhenomenon.setPhenomenons(phenomenonMap);
		compositePhenomenon.setDimension(phenomenonMap.size());
		dataSetMetadata.setPhenomenons(compositePhenomenon);
		
		dataSetMetadata.setOceanicParameterRanges(getAllOceanicParameterRangeForDataset());
		// Passes null for the feature id, where a per-feature caller would pass an id.
		dataSetMetadata.setSpatioTemporalParameterRanges(getSpatioTemporalRanges(null));
		dataSetMetadata.setSpatioTemporalParameterCRSs(getSpatioTemporalCRSMap());
		dataSetMetadata.setRecordMetadatas(getAllRecordMetadataForDataset());

        List<String> featureMetadatas=new ArrayList<String>();
        featureMetadatas.add(CodeVO.featureMetadata.featureOfInterest_type_code.name());
        featureMetadatas.add(CodeVO.featureMetadata.featureOfInterest_type_description.name());
        featureMetadatas.add(CodeVO.featureMetadata.featureOfInterest_type_authority.name());

        dataSetMetadata.setFeatureMetadatas(featureMetadatas);
		dataSetMetadata.setPlatforms(getPlatforms());
	}

	/**
	 * Builds the ranges in the order Z, X, Y, T. Z is always 0.0 to 0.0. X and Y come from
	 * getSpatioRanges with the axis name, and their BigDecimal bounds are converted to double. T
	 * comes from getTemporalRanges as SQL Dates, which DateTime(long) places in the JVM default
	 * time zone.
	 */
	public Map<SpatioTemporalAxisNames, ParameterRangeVO> getSpatioTemporalRanges(String featureId) {

		Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
		spatioTemporalRanges.put(SpatioTemporalAxisNames.Z, new ParameterRangeVO(Z_VALUE, Z_VALUE));
		
		
		Map<String, Object> minMaxSpatioAxis = this.dbmSurval.getSpatioRanges(featureId, SpatioTemporalAxisNames.X.toString());
		Object valueMin = ((BigDecimal)minMaxSpatioAxis.get(SurvalDatabaseManager.RANGE_MIN)).doubleValue();
		Object valueMax = ((BigDecimal)minMaxSpatioAxis.get(SurvalDatabaseManager.RANGE_MAX)).doubleValue();
		spatioTemporalRanges.put(SpatioTemporalAxisNames.X, new ParameterRangeVO(valueMin, valueMax));
		
		minMaxSpatioAxis = this.dbmSurval.getSpatioRanges(featureId, SpatioTemporalAxisNames.Y.toString());
		valueMin = ((BigDecimal)minMaxSpatioAxis.get(SurvalDatabaseManager.RANGE_MIN)).doubleValue();
		valueMax = ((BigDecimal)minMaxSpatioAxis.get(SurvalDatabaseManager.RANGE_MAX)).doubleValue();
		spatioTemporalRanges.put(SpatioTemporalAxisNames.Y, new ParameterRangeVO(valueMin, valueMax));
		
		minMaxSpatioAxis = this.dbmSurval.getTemporalRanges(featureId);
		DateTime DateMin = new DateTime(((Date)minMaxSpatioAxis.get(SurvalDatabaseManager.RANGE_MIN)).getTime());
		DateTime DateMax = new DateTime(((Date)minMaxSpatioAxis.get(SurvalDatabaseManager.RANGE_MAX)).getTime());
		spatioTemporalRanges.put(SpatioTemporalAxisNames.T, new ParameterRangeVO(DateMin, DateMax));
		
		return spatioTemporalRanges;
	}
	
	
	
	
	/**
	 * Reads one min/max row per parameter and keys it by standard name. Rows whose name fails
	 * NAMING_RULE are skipped, so the keys match those of phenomenonMap for the same names.
	 */
	private Map<String, ParameterRangeVO> getAllOceanicParameterRangeForDataset() {
		
		Object minValue = null;
		Object maxValue = null;

		Map<String, ParameterRangeVO> oceanicParameterRangeMap = new LinkedHashMap<String, ParameterRangeVO>();
				
		List< Map<String, Object>> OceanicParameterRangeList = dbmSurval.getOceanicAllParameterRange();
		for (Map<String, Object> OceanicParameterRange : OceanicParameterRangeList) {
			
			String standardName = (String) OceanicParameterRange.get(SurvalDatabaseManager.PHENOMENON_STANDARD_NAME);
			if (!standardName.matches(NAMING_RULE))
				{
					continue;
				}
			minValue = ((BigDecimal)OceanicParameterRange.get(SurvalDatabaseManager.RANGE_MIN)).doubleValue();
			maxValue = ((BigDecimal)OceanicParameterRange.get(SurvalDatabaseManager.RANGE_MAX)).doubleValue();

			ParameterRangeVO ParamRangeVO = new ParameterRangeVO(minValue, maxValue);
			oceanicParameterRangeMap.put(standardName, ParamRangeVO);
		}
		return oceanicParameterRangeMap;
	}
	
	
	/**
	 * Returns the FEATURE_NAME of each platform row, in row order; duplicate names are kept.
	 */
	private List<String> getPlatforms() {

		List<String> platformsList = new ArrayList<String>();
		List<Map<String, Object>> pfMap = this.dbmSurval.getPlatforms();
		
		for (int i = 0; i < pfMap.size(); i++)
		{
			platformsList.add((String)pfMap.get(i).get(SurvalDatabaseManager.FEATURE_NAME));
		}
		return platformsList;
	}
	
	
	
	/**
	 * Each kept parameter gets its unit and exactly one metadata name, the standard name plus
	 * ".quality_flag", so TEMP gets "TEMP.quality_flag".
	 */
	private Map<String, RecordMetadataVO> getAllRecordMetadataForDataset() {
				
		Map<String, RecordMetadataVO> RecordMetadataMap = new LinkedHashMap<String, RecordMetadataVO>();
		
		List< Map<String, Object>> dbRecordMetadataMapList = dbmSurval.getAllRecordMetadataForDataset();
		for (Map<String, Object> dbRecordMetadata : dbRecordMetadataMapList)
		{
			String standardName = (String) dbRecordMetadata.get(SurvalDatabaseManager.PHENOMENON_STANDARD_NAME);
			if (!standardName.matches(NAMING_RULE))
			{
				continue;
			}
			String unit = (String) dbRecordMetadata.get(SurvalDatabaseManager.PHENOMENON_UNIT);

			List<String> metadataNames = new ArrayList<String>();
			metadataNames.add(standardName + "." + QUALITY_FLAG_SUFFIXE);
			
			RecordMetadataVO aRecordMetadata = new RecordMetadataVO(unit, metadataNames);
			RecordMetadataMap.put(standardName, aRecordMetadata);
		}
		return RecordMetadataMap;
	}
	
	protected String getParameter(String parameterName)
	{
		// Returns null both when no parameters map is set and when the key is absent.
		return this.parameters != null ? this.parameters.get(parameterName) : null;
	}
	
	protected String getProperty(String propertyName)
	{
		try
		{
			// The ManagerException is wrapped in a StorageUnitSessionException. That type is
			// thrown without a throws clause, so it must be unchecked.
			return DataSetManager.getInstance().getConfigProperty(propertyName);
		}
		catch (ManagerException e)
		{
			throw new StorageUnitSessionException(e);
		}
	}

	
	/**
	 * 
	 * @throws Exception 
	 */
	public void init(boolean firstLaunch) throws Exception {
		// firstLaunch is not read. The order matters because createValuesMeasuresCriterias reads
		// the phenomena and record metadata that updateDataSetMetadataWithBase sets.
		updateDataSetMetadataWithBase();
		createValuesMeasuresCriterias();
	}


	protected void createValuesMeasuresCriterias()
	{
		List<String> criteriaNames = new ArrayList<String>();
		
		// beware of order related to result set element names
		
		Map<String, Phenomenon> phenomenonsMap = dataSetMetadata.getPhenomenonsAsMap();
		// For each phenomenon, this adds its record value code followed by "feature.record." plus
		// each of its metadata names. TEMP gives its value code and then
		// "feature.record.TEMP.quality_flag". Each phenomenon needs a record metadata entry under
		// the same standard name, or the inner loop throws.
		for (String standardName : phenomenonsMap.keySet())
		{
			Phenomenon pheno = phenomenonsMap.get(standardName);
			criteriaNames.add(pheno.getRecordValueCodeVO());

            RecordMetadataVO recordMetadata = dataSetMetadata.getRecordMetadatas().get(standardName);
            for (String metadataName : recordMetadata.getMetadataNames())
				criteriaNames.add("feature.record." + metadataName); 
		}
		valuesMeasuresCriterias = criteriaNames;
	}
	
	
	/**
	 * Gets the CRS of each spatio temporal axis.
	 * 
	 * @return the spatio temporal CRS map
	 */
	
	protected Map<SpatioTemporalAxisNames, SingleCRS> getSpatioTemporalCRSMap() {
		
		// X and Y are WGS84 geographic, Z uses the vertical depth CRS and T the temporal CRS, the
		// same temporal CRS that getLightFeature sets on each feature.
		Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMapTemp = new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
		spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.X, DefaultGeographicCRS.WGS84);
		spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Y, DefaultGeographicCRS.WGS84);
		spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Z, OceanotronCRS.VERTICAL_DEPTH());
		spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.T, OceanotronCRS.TEMPORAL());
		
		return spatioTemporalCRSMapTemp;
	}
	
	/**
	 * Gets the number of features.
	 * 
	 * @return the number of features FROM Surval Database
	 */
	protected int getNumberOfFeatures() {
		int numberOfFeatures = 0;

		// The count comes straight from the database manager during updateDataSetMetadataWithBase
		// and is fixed in the metadata until init runs again.
		numberOfFeatures = this.dbmSurval.getNumberOfFeatures();

		return numberOfFeatures;
	}

	/**
	 * Reinit query.
	 */
	public void reinitQuery() {
		// Passes the reset to the database manager, which holds the query state.
		dbmSurval.reinitQuery();
	}



}
