/*
 * Answers queries against an OceanSITES NetCDF point-series dataset: each feature is one platform
 * time series, and each time step in it is a level. initQuery binds the session to the dataset's
 * cached storage unit and filters its index entries against the query criteria, using only
 * index-level bounds. It keeps the survivors in featuresIndex and resets the subsetted metadata.
 * The protected overrides then supply the per-file steps of feature retrieval: they pick the
 * levels whose timestamps pass the T criteria, read values per level, attach time or phenomenon
 * records, and finalize each feature. updateSubsettedMetadata folds each returned feature into the
 * running subsetted metadata. myStorageUnit must be bound by initQuery before any of these run,
 * and the time-range flag set through setValidRangesToBeCalculed is consumed once by
 * finalizeFeatureWithRecords.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetCDFFileType;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.StorageUnitCacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.PointSeriesIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites.cache.OceansitesNetCDFToPointSeriesStorageUnit;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.CollectionUtil;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.Transcoder;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.PhenomenonHelper;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.SingleCRS;

/**
 * 
 * Session Bean to handle an OceansitesNetCDFToPointSeries storage unit.
 * 
 * Maps a dataset to an OceansitesNetCDFToPointSeriesStorageUnit, caches the access to its metadata and handles access to its features.
 *
 * !!! Non REENTRANT !!!
 * 
 */
public class OceansitesNetCDFToPointSeriesSession extends OceansitesStorageUnitSession implements OceansitesNetCDFToPointSeries {
  
	/**
	 * Provided for Serializable
	 * recommanded modern Java practice.
	 */
	private static final long serialVersionUID = 1L;

	/** Logger. */
	private static Log logger = LogFactory.getLog(OceansitesNetCDFToPointSeriesSession.class);

	/** Parameter unique names */
    public static final String FEATURE_X_NAME = CodeVO.spatioTempCode.x.getCriteriaName(FeatureType.POINTSERIES);
    /**
     * Together with FEATURE_X_NAME, these are the criteria names derived for the POINTSERIES
     * feature type. Criteria and selected parameters are matched against them by exact string
     * equality, except for the T test in getFeatureWithRecordsSpatioTemporalParameters and
     * getCompliantLevelList and the Z test in getFeatureWithRecordsMeasureValue, which ignore
     * case.
     */
    public static final String FEATURE_Y_NAME = CodeVO.spatioTempCode.y.getCriteriaName(FeatureType.POINTSERIES);
    public static final String FEATURE_Z_NAME = CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.POINTSERIES);
    public static final String FEATURE_T_NAME = CodeVO.spatioTempCode.t.getCriteriaName(FeatureType.POINTSERIES);

	/**
	 * Returned as it stands by getPhenomenonAuthorityProperty; this is the only place the class
	 * names this property key.
	 */
	private static final String PHENOMENON_AUTHORITY_PROPERTY = "OceansitesNetCDFToPointSeries.phenomenonAuthority";
	
	/** 
	 * Flag for delayed min max T calculation
	 */
	private boolean tValidMinMaxToBeCalculed = false;

	
	/**
	 * Default constructor
	 */
	public OceansitesNetCDFToPointSeriesSession(){
		super(3);
	}

    /** 
     * oceanotron internal query engine interface
     * 
     * 
	 * @param simpleQuery
	 * @return remainingQuery
	 */
	@Override
	public QueryVO initQuery(QueryVO simpleQuery) throws BusinessStorageException {
		// BusinessStorageException passes through unchanged, so callers still see domain errors
		// with their own type. Anything else, including Errors, is wrapped with the interface
		// method signature and the original throwable's text, and the original throwable is kept
		// as the cause.
		try {
			return this.handleInitQuery(simpleQuery);
		} catch (BusinessStorageException ex) {
			throw ex;
		} catch (Throwable th) {
			throw new OceansitesNetCDFToPointSeriesException(
					"Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites.OceansitesNetCDFToPointSeries.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)'"
							+ " --> " + th, th);
		}
	}

    /**
	 * Fills the simpleQuery from baseQuery as much as possible, 
	 * returns the remaining query containing what could not be put in simpleQuery.
	 * 
	 * By default uses all index File.
	 * 
	 * @param simpleQuery
	 * @return remainingQuery
	 */
	protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception {
		// Binds the session to the dataset's cached unit, which reload stores in suRack under the
		// same DATASET_ID. Every later use of myStorageUnit depends on this assignment, so
		// initQuery has to run before feature retrieval or metadata updates.
		this.myStorageUnit = suRack.get(this.getParameter("DATASET_ID"));

		String[] paramNames = {
				FEATURE_Z_NAME,
				FEATURE_T_NAME
		};
		// Each returned entry is cast to PointSeriesIndexEntity in the loop below. An entry of
		// another type raises a ClassCastException, which initQuery wraps as an
		// OceansitesNetCDFToPointSeriesException.
		List<FeatureIndexEntity> baseIndexes = getBaseIndexes(simpleQuery, NetCDFFileType.OCEANSITES_POINTSERIES, paramNames, FEATURE_T_NAME);

		// Création du résultat
		this.featuresIndex = new ArrayList<FeatureIndexEntity>();

		// boucle sur les features de la liste des indexes suppress compliance
		for(FeatureIndexEntity baseIndex : baseIndexes){
			PointSeriesIndexEntity featureIndex = (PointSeriesIndexEntity) baseIndex;
			if (logger.isDebugEnabled()) {
				logger.debug("Prétraitement de la feature " + featureIndex.getId());
			}
			// A feature is kept unless some criterion rejects it, and the criteria loop stops at
			// the first rejection.
			boolean isFeatureCompliant = true;
			// boucle sur les Criteria passés en paramètre
			List<CriteriaSetVO> criterias = new ArrayList<CriteriaSetVO>();
			// Spatiotemporal criteria are tested before value criteria. A feature failing both
			// kinds is therefore logged as rejected on the spatiotemporal one.
			criterias.addAll(spatiotemporalCriteria);
			criterias.addAll(valuesMeasuresCriteria);
			for (CriteriaSetVO criteria : criterias) {
				String criteriaName = criteria.getCriteriaName();
				// A null indexValue means the criterion is not tested on the index at all. That
				// covers feature.id, names matching no branch, and X, Y, Z or platform code when
				// the index entry holds null for them, so a missing value never rejects a feature.
				// For T and record values, NaN only marks the criterion as testable; the real
				// comparison below uses stored bounds instead.
				Object indexValue = null;
				if (criteriaName.equals(FEATURE_X_NAME)) {
					indexValue = featureIndex.getX();
				} else if (criteriaName.equals(FEATURE_Y_NAME)) {
					indexValue = featureIndex.getY();
				} else if (criteriaName.equals(FEATURE_Z_NAME)) {
					indexValue = featureIndex.getZ();
				} else if (criteriaName.equals(FEATURE_T_NAME)) {
					indexValue = Double.NaN;
				} else if (criteriaName.equals("feature.id")) {
				} else if (criteriaName.equals("feature.platform_number")) {
					indexValue = featureIndex.getPlatformCode();
				} else if (CodeVO.isRecordValueType(criteriaName)){
					indexValue = Double.NaN;
				}

				// filtre sur la valeur prise en parametre
				if (indexValue != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Evaluation du critère " + criteriaName);
					}
					// A time criterion passes if either the first or the last timestamp, in epoch
					// milliseconds, satisfies it. Example with window criteria t>=1000 and t<=2000
					// and a series from 500 to 3000: the first criterion passes on TMax=3000 and
					// the second passes on TMin=500, so the feature is kept. A series from 2500 to
					// 3000 fails t<=2000 at both ends and is rejected.
					if (criteriaName.equals(FEATURE_T_NAME)) {
						Double timeMin = Double.valueOf(featureIndex.getTMin().getMillis());
						Double timeMax = Double.valueOf(featureIndex.getTMax().getMillis());
						if (!CriteriaParser.evaluate(timeMin, criteria.getOperator(), criteria.getValue()) &&
								!CriteriaParser.evaluate(timeMax, criteria.getOperator(), criteria.getValue())) {
							isFeatureCompliant = false;
						}
					} else if (CodeVO.isRecordType(criteriaName)){
						// Value bounds are stored in the index under the parameter's short name
						// with MIN or MAX appended; a short name abc gives keys abcMIN and abcMAX.
						// As with time, the feature passes if either bound satisfies the
						// criterion.
						String shortName = CodeVO.getCriteriaShortName(criteriaName);
						Double valueMin = featureIndex.getPhenoRanges().get(shortName + "MIN");
						Double valueMax = featureIndex.getPhenoRanges().get(shortName + "MAX");
						if (!CriteriaParser.evaluate(valueMin, criteria.getOperator(), criteria.getValue()) &&
								!CriteriaParser.evaluate(valueMax, criteria.getOperator(), criteria.getValue())) {
							isFeatureCompliant = false;
						}
					} else {
						// X, Y, Z and platform-code criteria are compared directly with the single
						// value held in the index.
						if (!CriteriaParser.evaluate(indexValue, criteria.getOperator(), criteria.getValue())) {
							isFeatureCompliant = false;
						}
						// TODO evaluation des criteria de valeurs de records
					}
				}
				if (!isFeatureCompliant) {
					if (logger.isDebugEnabled()) {
						logger.debug("Le test ne passe pas, la feature est rejetée");
					}
					break;
				}
			}

			// Si il reste des valeurs dans la liste alors les index sont valides
			if (isFeatureCompliant) {
				if (logger.isDebugEnabled()) {
					logger.debug("La feature " + featureIndex.getId() + " reste dans la course !");
				}
				this.featuresIndex.add(featureIndex);
			}
		}

		// set des métadonnées de la page
		SubsettedFeatureCollectionMetadataVO subsettedMetadataResult = initSubsettedMetadata(myStorageUnit);
		setSubsettedMetadataResult(subsettedMetadataResult);

		// The same query object is handed back without changes.
		return simpleQuery;
	}

    /**
     * 
     * Reloads the session storage unit.
     *
	 * @param firstLaunch
     */
	public void reload(boolean firstLaunch) {
        // A new unit is built from the session's current parameters and initialised before it
        // replaces the rack entry. A session that already bound myStorageUnit keeps the old object
        // until its next initQuery; finalizeFeatureWithRecords, which reads suRack directly, sees
        // the new one at once.
        StorageUnitCacheManager storageUnit = new OceansitesNetCDFToPointSeriesStorageUnit(this.getParameter("DATASET_ID"), this.getParameters());
        storageUnit.init(firstLaunch);
        suRack.put(this.getParameter("DATASET_ID"), storageUnit);
	}

    /**
     * Returns the dataset metadata of the features collection.
     * 
     * @param datasetMetadata
     * @return datasetMetadata
     */
	@Override
	public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
			DataSetFeatureCollectionMetadataVO datasetMetadata) throws BusinessStorageException {
		// Same wrapping rule as initQuery: domain exceptions pass through, and every other
		// throwable is wrapped with this method's signature in the message.
		try {
			return this.handleGetDataSetFeaturesCollectionMetadatas(datasetMetadata);
		} catch (BusinessStorageException ex) {
			throw ex;
		} catch (Throwable th) {
			throw new OceansitesNetCDFToPointSeriesException(
					"Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites.OceansitesNetCDFToPointSeries.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)'"
							+ " --> " + th, th);
		}
	}
	
    /**
     * Returns the subsetted metadata object filled with the metadatas of the features 
     * retrieved from the last call to (initiateQuery + getNextFeature(s)).
     * 
     * @param subsettedMetadata
     * @return subsettedMetadata
     */
	@Override
	public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata)
			throws BusinessStorageException {
		// Same wrapping rule as initQuery, applied to the subsetted-metadata call.
		try {
			return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
		} catch (BusinessStorageException ex) {
			throw ex;
		} catch (Throwable th) {
			throw new OceansitesNetCDFToPointSeriesException(
					"Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites.OceansitesNetCDFToPointSeries.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)'"
							+ " --> " + th, th);
		}
	}

	
	/* *************************
	 *     Utilities
	 */

    /**
     * charge les atributsdes features 
     */
	public OceanotronPointSeriesFeatureVO getFeatureWithAttributes(OceanotronPointSeriesFeatureVO feature,
			OceanSiteNetCDFUtilities nc, PointSeriesIndexEntity featureIndex, List<String> selectedParametersCriteria, Log logger){
		Double latitude = null;
		Double longitude = null;
		if (logger.isDebugEnabled()) {
			logger.debug("selectedParametersCriteria : "+selectedParametersCriteria);
		}

		// récupération de l'attribut name
		String name = featureIndex.getPlatformCode();
		// Feature name is the platform code, an underscore, then TMin printed as a four-digit year
		// followed by two digits each for month, day, hour, minute and second. This gives fourteen
		// digits with no separators, printed in TMin's own time zone.
		DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
		.appendYear(4, 4)
		.appendMonthOfYear(2)
		.appendDayOfMonth(2)
		.appendHourOfDay(2)
		.appendMinuteOfHour(2)
		.appendSecondOfMinute(2)
		.toFormatter();
		name += '_' + dateFormatter.print(featureIndex.getTMin());
		feature.setName(name);
		if (logger.isDebugEnabled()) {
			logger.debug("name : "+feature.getName());
		}

		// récupération de l'attribut description, si la variable existe
		if(!(nc == null)){
			String description;
			try{
				description = "institution: "+nc.readAttribute(CodeVO.getFeatureMetadataAttributeCriteriaName("institution")).getStringValue();
				description += " source: "+nc.readAttribute(CodeVO.getFeatureMetadataAttributeCriteriaName("source")).getStringValue();
				feature.setDescription(description);
			} catch (IllegalArgumentException e) {
				if (logger.isWarnEnabled()) {
					logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", "feature.description"));
				}
				//On force la valeur de la description pour pouvoir mettre l'attribut qualifier
				feature.setDescription(" ");
			} catch (Exception e){
				throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError", "feature.description"), e);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("description : "+feature.getDescription());
		}

		// Récupération de la position
		longitude = featureIndex.getX();
		if (longitude == null) {
			longitude = NUMERIC_FILL_VALUE;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("longitude : "+longitude);
		}
		latitude = featureIndex.getY();
		if (latitude == null) {
			latitude = NUMERIC_FILL_VALUE;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("latitude : "+latitude);
		}

		// Récupération de la Z
		feature.setZ(featureIndex.getZ());
		if (feature.getZ() == null) {
			feature.setZ(NUMERIC_FILL_VALUE);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("depthValue : "+feature.getZ());
		}

		//récupération des métadonnées optionnelles
		for (String criteriaName : selectedParametersCriteria) {
			Object value;
			if (CodeVO.isFeatureMetadataAttributeType(criteriaName)) {
				String metaName = CodeVO.getMetadataShortNameAndFlag(criteriaName);
				try{
					if(!(nc == null)){
						if (logger.isDebugEnabled()) {
							logger.debug("optionalMetadataMap : "+criteriaName+" présent : "+nc.isParameterInFile(criteriaName));
						}
						if (nc.isParameterInFile(criteriaName)){
							if (criteriaName.equals(CodeVO.getFeatureMetadataAttributeCriteriaName("position_quality_flag"))){
								value = nc.getMinValueFromNetCDF(criteriaName).toString();
							} else {
								value = nc.getAttributOrVariableFromNetCDF(criteriaName).toString();
							}
							feature.addToOptionalMetadataMap(metaName, value.toString());
							if (logger.isDebugEnabled()) {
								logger.debug("taille : "+feature.getOptionalMetadataMap().size());
								logger.debug("métadonnées optionnelles : "+metaName+" = "+value.toString());
							}
						}
					}
				} catch (IllegalArgumentException e) {
					if (logger.isWarnEnabled()) {
						logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
					}
					feature.getOptionalMetadataMap().put(metaName, " ");
				} catch (Exception e){
					throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError", criteriaName), e);
				}
			}
		}

        // The cast relies on LonLatPositionImpl also being a DirectPosition.
        // updateSubsettedMetadata casts the location back to LonLatPosition to read longitude and
        // latitude.
        LonLatPosition location = new LonLatPositionImpl(longitude, latitude);
        feature.setLocation((DirectPosition) location);

        return feature;
	}

	@Override
	protected List<Object> getFeatureWithRecordsMeasureMetadatas(
			OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex,
			Log logger, Integer levelIndex, ArrayList<String> metadatasNameList, String criteriaName) {
		// The result has one value per entry of metadatasNameList, in the same order, each read at
		// levelIndex from this feature's file index.
		List<Object> metadataValuesList = new ArrayList<Object>();

		// TODO : pour le moment, traite uniquement le cas de la dateQC avec time_qc
		// pour les autres paramètres, va chercher au format classique
		// à mettre à jour lorsque des record_metadata_parameters seront définies pour un paramètre mesuré
		for (String metadataName : metadatasNameList){
			// remplacement du nom du paramètre
			String standardName = CodeVO.getCriteriaShortName(FEATURE_T_NAME);
			String variableName = nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_T_NAME);
			String metaName = CodeVO.replaceShortName(metadataName, standardName, variableName);

			// récupération de la valeur en passant par les métadonnées génériques
			Object metadataValue = getNumericValue(
					Transcoder.transcodeToVariable(metaName, 
							myStorageUnit.getRecordsMetadataMap()), 
							levelIndex, 
							featureIndex.getFileIndex(), 
							nc);

			if (logger.isDebugEnabled()) {
				logger.debug("metadataValue: "+metadataName+" -> "+metaName+" -> "+Transcoder.transcodeToVariable(metaName, myStorageUnit.getRecordsMetadataMap())+" -> "+metadataValue);
			}
			metadataValuesList.add(metadataValue);
		}

		return metadataValuesList;
	}

	@Override
	protected void getFeatureWithRecordsSpatioTemporalParameters(
			AbstractFeature feature, OceanSiteNetCDFUtilities nc, Log logger,
			Map<String, RecordVO> featureRecordVOs, String criteriaName,
			RecordVO recordVO) {
		// The T record becomes the feature's time values rather than a phenomenon.
		// atLeastOneLevelCompliant and finalizeFeatureWithRecords both key on it being set.
		if (criteriaName.equalsIgnoreCase(FEATURE_T_NAME)){
			((OceanotronPointSeriesFeatureVO) feature).setTimeValues(recordVO);
		} else {
			// Every other parameter becomes a phenomenon keyed by its standard name. Its record is
			// stored under that name, and the phenomenon is merged into the ones the feature
			// already carries.
			Phenomenon phenomenon = createPhenomenon(Transcoder.transcodeToVariable(criteriaName,
					myStorageUnit.getRecordsMetadataMap()), nc);
			featureRecordVOs.put(phenomenon.getStandardName(), recordVO);
			feature.setPhenomenon(PhenomenonHelper.updatePhenomenon(feature.getPhenomenon(), phenomenon));
			if (logger.isDebugEnabled()) {
				logger.debug(feature.getPhenomenon().getStandardName());
			}
		}
	}

	@Override
	protected void finalizeFeatureWithRecords(AbstractFeature feature, Map<String, RecordVO> featureRecordVOs){
		// The temporal CRS comes from the dataset-level T entry and is cast to DefaultTemporalCRS,
		// so that entry must be of that type or null.
		feature.setRecordVOs(featureRecordVOs);

		StorageUnitCacheManager storageUnit = suRack.get(this.getParameter("DATASET_ID"));
		Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = storageUnit.getDataSetMetadata().getSpatioTemporalParameterCRSs();
		((OceanotronPointSeriesFeatureVO) feature).setTimeCoordinateReferenceSystem((DefaultTemporalCRS)spatioTemporalCRSMap.get(SpatioTemporalAxisNames.T));

		RecordVO timeValues = ((OceanotronPointSeriesFeatureVO) feature).getTimeValues();
        // The valid time range is written as epoch-millisecond strings only when the flag is set
        // and the feature has time values. The flag is then cleared, so one
        // setValidRangesToBeCalculed(true) yields this once. updateSubsettedMetadata parses these
        // two keys with Long.valueOf, so they must be present by the time it runs.
        if (tValidMinMaxToBeCalculed && (timeValues != null)) {
        	feature.addToOptionalMetadataMap("t.valid_min", String.valueOf(Comparator.minDateValue(timeValues).getMillis()));
            feature.addToOptionalMetadataMap("t.valid_max", String.valueOf(Comparator.maxDateValue(timeValues).getMillis()));
            tValidMinMaxToBeCalculed = false;
        }
	}

	@Override
	protected boolean getFeatureWithRecordsMeasureValue(
			OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex,
			Integer levelIndex, List<String> selectedParametersCriteria, HashMap<String, Object> values) {
		// Returns true only when at least one record-value parameter was read and every such value
		// was NaN. Example: two value parameters reading NaN and 3.5 return false; both NaN return
		// true. A level with only T or Z selected returns false.
		boolean allNan = true;
		boolean allNanTested = false;

		for (String criteriaName : selectedParametersCriteria){
			Object netCDFValue = null;
			if (criteriaName.equals(FEATURE_T_NAME)){
				// T comes from the station date at this level. A failed Z read becomes NaN instead
				// of an error. Record values are cast to Double, so getNumericValue must return a
				// Double for them.
				netCDFValue = nc.getStationDate(levelIndex);
			} else if (criteriaName.equalsIgnoreCase(FEATURE_Z_NAME)){
				try {
					netCDFValue = getNumericValue(Transcoder.transcodeToVariable(criteriaName,
							myStorageUnit.getRecordsMetadataMap()), levelIndex, featureIndex.getFileIndex(), nc);
				} catch (Exception e){
					netCDFValue = Double.NaN;
				}
			} else if (CodeVO.isRecordValueType(criteriaName)) {
				allNanTested = true;
				netCDFValue = getNumericValue(Transcoder.transcodeToVariable(criteriaName,
						myStorageUnit.getRecordsMetadataMap()), levelIndex, featureIndex.getFileIndex(), nc);
				if (! Double.isNaN((Double) netCDFValue)){
					allNan = false;
				}
			}
			// Only non-null values are stored, so names matching none of the branches above never
			// appear in values.
			if (netCDFValue != null){
				values.put(criteriaName, netCDFValue);
				if (logger.isDebugEnabled()) {
					logger.debug("spatioTempCompliantLevel "+levelIndex+" : "+netCDFValue);
				}
			}
		}

		return (allNan && allNanTested);
	}

	@Override
	public List<Integer> getCompliantLevelList(OceanSiteNetCDFUtilities nc, 
			FeatureIndexEntity featureIndex, 
			List<CriteriaSetVO> spatiotemporalCriteria,
			Log logger){
		// hors option, tous les niveaux sont réputés compliant
		List<Integer> compliantLevelList = new ArrayList<Integer>();
		// Every station index from 0 to the station count minus one starts as compliant; levels
		// are then removed in place through the iterator. Example with four stations, a default
		// timestamp at index 1 and a T criterion failing at index 3: the result is [0, 2].
		for(int index = 0; index< nc.getNumberOfStations(); index++){
			compliantLevelList.add(Integer.valueOf(index));
		}

		Object netCDFValue = null;
		for (Iterator<Integer> iterator = compliantLevelList.iterator(); iterator.hasNext();) { 
			int index = iterator.next().intValue(); 

			try {
				netCDFValue = nc.getStationTimeStamp(index);

				// A level whose timestamp is the default value is dropped before any criterion is
				// checked.
				if (isDefaultValue(netCDFValue, logger)) {
					if (logger.isDebugEnabled()) {
						logger.trace("le test ne passe pas");
					}
					iterator.remove();
					continue;
				}

				// chaque critère sur T est évalué jusqu'au premier échec
				for (CriteriaSetVO criteria : spatiotemporalCriteria) {
					// Only T criteria are applied per level; criteria on other names have no
					// effect here.
					if (criteria.getCriteriaName().equalsIgnoreCase(FEATURE_T_NAME)){
						if (!CriteriaParser.evaluate(netCDFValue, criteria.getOperator(), criteria.getValue())) {
							if (logger.isDebugEnabled()) {
								logger.debug("Le test ne passe pas, le niveau est supprimé");
							}
							iterator.remove();
							break;
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("Le test passe");
							}
						}
					}
				}
			} catch (Exception e){
				// Any failure while reading a timestamp or evaluating a criterion aborts the whole
				// list with an error naming the T parameter.
				throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError", FEATURE_T_NAME), e);
			}
		}

		return compliantLevelList;
	}


    /**
     * Gets next feature:
     * - opens it
     * - converts it into OceanotronPointSeriesFeatureVO
     * - updates its related sub metadata object
     * - returns feature
     * 
     * @return feature
     */
	@Override
	public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws BusinessStorageException {
		try {
			// Same wrapping rule as initQuery, applied to feature retrieval.
			return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
		} catch (BusinessStorageException ex) {
			throw ex;
		} catch (Throwable th) {
			throw new OceansitesNetCDFToPointSeriesException(
					"Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites.OceansitesNetCDFToPointSeries.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)'"
							+ " --> " + th, th);
		}
	}

    /**
     * Updates sub metadata object from a given feature.
     * 
     * @param feature
     * @param featureIndex
     */
    @Override
    public void updateSubsettedMetadata(AbstractFeature feature, FeatureIndexEntity featureIndex) {
        /*
         * update subsettedMetadata 
         */

        //number of features
        getSubsettedMetadataResult().setNumberOfFeatures(getSubsettedMetadataResult().getNumberOfFeatures().intValue()+1);
        // Both the total count and the page count grow by one per feature passed in.
        getSubsettedMetadataResult().setNumberOfFeaturesInPage(getSubsettedMetadataResult().getNumberOfFeaturesInPage().intValue()+1);

		// merge the feature optional metadata
		Map<String, Object> optionalMetadataMap = getSubsettedMetadataResult().getOptionalMetadataMap();
		// For optional metadata, the first feature to supply a key sets its value, and later
		// features never overwrite it.
		for(String name : feature.getOptionalMetadataMap().keySet()){
			if(!optionalMetadataMap.containsKey(name)){
				optionalMetadataMap.put(name, feature.getOptionalMetadataMap().get(name));
			}
		}
		getSubsettedMetadataResult().setOptionalMetadataMap(optionalMetadataMap);

        //update spatioTemporalRanges
        ParameterRangeVO spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.X);
        // The X, Y, Z and T ranges are taken from the map and changed in place, so
        // initSubsettedMetadata must have created all four. A position filled with
        // NUMERIC_FILL_VALUE is compared like any other number here.
        double featureLon = ((LonLatPosition) ((OceanotronPointSeriesFeatureVO) feature).getLocation()).getLongitude();
        if (Comparator.isMin(featureLon, spatioTemporalRange.getMinValue())) {
            if (logger.isDebugEnabled()) {
				logger.debug("spatioTemporalRange.X.minValue : "+spatioTemporalRange.getMinValue()+" -> "+featureLon);
			}
            spatioTemporalRange.setMinValue(featureLon);
        }
        if (Comparator.isMax(featureLon, spatioTemporalRange.getMaxValue())) {
            if (logger.isDebugEnabled()) {
				logger.debug("spatioTemporalRange.X.maxValue : "+spatioTemporalRange.getMaxValue()+" -> "+featureLon);
			}
            spatioTemporalRange.setMaxValue(featureLon);
        }
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Y);
        double featureLat = ((LonLatPosition) ((OceanotronPointSeriesFeatureVO) feature).getLocation()).getLatitude();
        if (Comparator.isMin(featureLat, spatioTemporalRange.getMinValue())) {
            if (logger.isDebugEnabled()) {
				logger.debug("spatioTemporalRange.Y.minValue : "+spatioTemporalRange.getMinValue()+" -> "+featureLat);
			}
            spatioTemporalRange.setMinValue(featureLat);
        }
        if (Comparator.isMax(featureLat, spatioTemporalRange.getMaxValue())) {
            if (logger.isDebugEnabled()) {
				logger.debug("spatioTemporalRange.Y.maxValue : "+spatioTemporalRange.getMaxValue()+" -> "+featureLat);
			}
            spatioTemporalRange.setMaxValue(featureLat);
        }
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);
        double featureZ = ((OceanotronPointSeriesFeatureVO) feature).getZ();
        if (Comparator.isMin(featureZ, spatioTemporalRange.getMinValue())) {
            if (logger.isDebugEnabled()) {
				logger.debug("spatioTemporalRange.Z.minValue : "+spatioTemporalRange.getMinValue()+" -> "+featureZ);
			}
            spatioTemporalRange.setMinValue(featureZ);
        }
        if (Comparator.isMax(featureZ, spatioTemporalRange.getMaxValue())) {
            if (logger.isDebugEnabled()) {
				logger.debug("spatioTemporalRange.Z.maxValue : "+spatioTemporalRange.getMaxValue()+" -> "+featureZ);
			}
            spatioTemporalRange.setMaxValue(featureZ);
        }
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.T);
        // The T range is widened from the strings written by finalizeFeatureWithRecords, read as
        // epoch milliseconds in UTC. The existing bounds are cast to DateTime, so the T range must
        // hold DateTime values.
        String timestampMin = (((OceanotronPointSeriesFeatureVO) feature).getOptionalMetadataMap().get("t.valid_min"));
        String timestampMax = (((OceanotronPointSeriesFeatureVO) feature).getOptionalMetadataMap().get("t.valid_max"));
		DateTime minDate = new DateTime(Long.valueOf(timestampMin), DateTimeZone.UTC);
		DateTime maxDate = new DateTime(Long.valueOf(timestampMax), DateTimeZone.UTC);
        if (Comparator.isMinDate(minDate, (DateTime) spatioTemporalRange.getMinValue())) {
            if (logger.isDebugEnabled()) {
				logger.debug("spatioTemporalRange.T.minValue : "+spatioTemporalRange.getMinValue()+" -> "+minDate);
			}
            spatioTemporalRange.setMinValue(minDate);
        }
        if (Comparator.isMaxDate(maxDate, (DateTime) spatioTemporalRange.getMaxValue())) {
            if (logger.isDebugEnabled()) {
				logger.debug("spatioTemporalRange.T.maxValue : "+spatioTemporalRange.getMaxValue()+" -> "+maxDate);
			}
            spatioTemporalRange.setMaxValue(maxDate);
        }

        //update DataSetCRS
        if (logger.isDebugEnabled()) {
			logger.debug("Mise à jour des CRS");
		}
		Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = getSubsettedMetadataResult().getSpatioTemporalParameterCRSs();
		Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSCache = myStorageUnit.getDataSetMetadata().getSpatioTemporalParameterCRSs();
		// X and Y take the CRS of the feature's location, and Z takes the dataset-level Z CRS. T
		// is updated only when the feature carries a temporal CRS.
		spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.X,
				(SingleCRS) ((OceanotronPointSeriesFeatureVO) feature).getLocation().getCoordinateReferenceSystem());
		spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.Y,
				(SingleCRS) ((OceanotronPointSeriesFeatureVO) feature).getLocation().getCoordinateReferenceSystem());
		spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.Z,
				spatioTemporalCRSCache.get(SpatioTemporalAxisNames.Z));
		if (((OceanotronPointSeriesFeatureVO) feature).getTimeCoordinateReferenceSystem() != null) {
			spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.T,
					((OceanotronPointSeriesFeatureVO) feature).getTimeCoordinateReferenceSystem());
		}
		getSubsettedMetadataResult().setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);
		if (logger.isDebugEnabled()) {
			logger.debug("Mise à jour des phenomenons");
		}
		Map<String,Phenomenon> phenomenonsMap = getSubsettedMetadataResult().getPhenomenonsAsMap();
		Map<String,Phenomenon> featurePhenomenonsMap = feature.getPhenomenonsAsMap();
		// Phenomena are merged by standard name with the first one kept. The combined set is then
		// rebuilt into one phenomenon, which may be composite, and replaces the previous one.
		for(String standardName : featurePhenomenonsMap.keySet()){
			if(!phenomenonsMap.containsKey(standardName)){
				phenomenonsMap.put(standardName, featurePhenomenonsMap.get(standardName));
			}
		}
		Phenomenon phenomenon = PhenomenonHelper.createPhenomenon(phenomenonsMap);
		if (logger.isDebugEnabled()) {
			logger.debug("Phenomenons : " + phenomenonsMap.keySet() + ", composite ? " + (phenomenon instanceof CompositePhenomenon));
		}
		getSubsettedMetadataResult().setPhenomenons(phenomenon);

		if (logger.isDebugEnabled()) {
			logger.debug("Mise à jour des oceanicRanges");
		}
		Map<String, ParameterRangeVO> oceanicParameterRanges = getSubsettedMetadataResult().getOceanicParameterRanges();

		for (String standardName : featurePhenomenonsMap.keySet()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Phenomenon "+standardName);
			}
			ParameterRangeVO oceanicRange = oceanicParameterRanges.get(standardName);
			RecordVO oceanicRecord = feature.getMeasures(standardName);
			// The first feature seen with a phenomenon sets its range to that record's minimum and
			// maximum; later features only widen it. Each range is put back under its standard
			// name.
			if (oceanicRange == null) {
				oceanicRange = new ParameterRangeVO();
				if (logger.isDebugEnabled()) {
					logger.debug("oceanicParameterRange."+standardName+".minValue : "+oceanicRange.getMinValue()+" -> "+Comparator.minValue(oceanicRecord));
					logger.debug("oceanicParameterRange."+standardName+".maxValue : "+oceanicRange.getMaxValue()+" -> "+Comparator.maxValue(oceanicRecord));
				}
				oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
				oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
			} else {
				if (Comparator.isMin(Comparator.minValue(oceanicRecord), oceanicRange.getMinValue())) {
					if (logger.isDebugEnabled()) {
						logger.debug("oceanicParameterRange."+standardName+".minValue : "+oceanicRange.getMinValue()+" -> "+Comparator.minValue(oceanicRecord));
					}
					oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
				}
				if (Comparator.isMax(Comparator.maxValue(oceanicRecord), oceanicRange.getMaxValue())) {
					if (logger.isDebugEnabled()) {
						logger.debug("oceanicParameterRange."+standardName+".maxValue : "+oceanicRange.getMaxValue()+" -> "+Comparator.maxValue(oceanicRecord));
					}
					oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
				}
			}
			oceanicParameterRanges.put(standardName, oceanicRange);
		}
		getSubsettedMetadataResult().setOceanicParameterRanges(oceanicParameterRanges);
	}

    @Override
	protected String getPhenomenonAuthorityProperty() {
		return PHENOMENON_AUTHORITY_PROPERTY;
	}

	@Override
	protected String[] getCriteriaToExclude() {
		// Lists X, Y and Z but not T, which getCompliantLevelList applies level by level instead.
		return new String[]{
				FEATURE_X_NAME,
				FEATURE_Y_NAME,
				FEATURE_Z_NAME
		};
	}

	@Override
	public List<String> getPhenomenonsNames(AbstractFeature feature,
			FeatureIndexEntity featureIndex) {
		// The index stores a feature's phenomenon names as one comma-separated string, which is
		// split here.
		return CollectionUtil.stringToList(featureIndex.getPhenomenons(), ",");
	}

	@Override
	protected OceanSiteNetCDFUtilities getNewOceanSiteNetCDFUtilities(
			String fileName) throws IOException, NetcdfFileException {
		// The helper is given a fixed description string along with the bound unit's records
		// metadata map and disseminated QC flags, so myStorageUnit must already be set.
		return new OceanSiteNetCDFUtilities(fileName, "OceanSITES time-series data", myStorageUnit.getRecordsMetadataMap(), myStorageUnit.getDisseminatedQcFlags());
	}

	@Override
	protected void testIsFeaturePresent(FeatureIndexEntity featureIndex) {
		// The value read is discarded; the method's only effect is whatever exception that read
		// raises for the current file.
		nc.getAttributOrVariableFromNetCDF("feature.id");
	}

	@Override
	protected AbstractFeature getLightFeatureWithAttribute(
			FeatureIndexEntity featureIndex) throws Exception {
		AbstractFeature featureTmp = null;
		try {
			// Uses the session's current nc, selectedParametersCriteria and logger fields. On
			// failure it logs the file name and message, then rethrows the same exception.
			featureTmp = (OceanotronPointSeriesFeatureVO) getLightFeature(featureIndex, selectedParametersCriteria, logger);
		} catch (Exception e) {
			logger.error("error on getting light feature " + nc.getNetCDFFileName());
			logger.error(e.getMessage());
			throw e;
		}
		// Adds the name, description, position, Z and optional metadata to the light feature; the
		// index entry must be a PointSeriesIndexEntity.
		featureTmp = getFeatureWithAttributes((OceanotronPointSeriesFeatureVO) featureTmp, nc, (PointSeriesIndexEntity) featureIndex, selectedParametersCriteria, logger);
		return featureTmp;
	}

	@Override
	protected void setValidRangesToBeCalculed(boolean val) {
		// Consumed and cleared by finalizeFeatureWithRecords after it writes the valid time range
		// once.
		tValidMinMaxToBeCalculed = val;
	}

	@Override
	protected boolean atLeastOneLevelCompliant(AbstractFeature feature) {
		// A feature counts as having a compliant level exactly when a T record was attached to it
		// by getFeatureWithRecordsSpatioTemporalParameters.
		return ((OceanotronPointSeriesFeatureVO) feature).getTimeValues() != null;
	}

}
