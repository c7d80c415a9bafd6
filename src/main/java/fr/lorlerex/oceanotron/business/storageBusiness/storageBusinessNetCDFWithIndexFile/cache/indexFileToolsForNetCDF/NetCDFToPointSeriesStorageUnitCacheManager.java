/*
 * Indexes netCDF files as point series: each file has a single fixed position, so every feature in
 * it shares one longitude and latitude, while depth comes from the abstract getZ and the time span
 * from the file's own dates. readAllFeaturesCommonVars must run on a file before fillFeatureIndex,
 * because it sets _location, which fillFeatureIndex reads and resetValuesFromNetCDF clears.
 * setPhenoListAndRanges records which parameters hold data and their min/max per feature. Once the
 * HSQL table is built, getSpatioTemporalRanges reads the overall axis ranges back from it and
 * createIndexesOnSpatioTemporalColumns adds SQL indexes on its x/y, z and tMin/tMax columns.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.common.HSQLDatabaseManager;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.StorageUnitCacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.PointSeriesIndexEntity;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.util.Transcoder;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultGeographicCRS;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opengis.referencing.crs.SingleCRS;

/**
 * Defines how netCDF (ucar) files are read in a StorageUnitSession of type
 * PointSeries.
 */
public abstract class NetCDFToPointSeriesStorageUnitCacheManager extends StorageUnitCacheManager {

	private static Log logger = LogFactory.getLog(NetCDFToPointSeriesStorageUnitCacheManager.class);

	/**
	 * Criteria names of the four axes for the POINTSERIES feature type; Z is protected so
	 * subclasses can read the vertical variable in getZ.
	 */
	private static final String FEATURE_X_NAME = CodeVO.spatioTempCode.x.getCriteriaName(FeatureType.POINTSERIES);
	private static final String FEATURE_Y_NAME = CodeVO.spatioTempCode.y.getCriteriaName(FeatureType.POINTSERIES);

	protected static final String FEATURE_Z_NAME = CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.POINTSERIES);
	private static final String FEATURE_T_NAME = CodeVO.spatioTempCode.t.getCriteriaName(FeatureType.POINTSERIES);

	private double _latitude;

	private double _longitude;

	/**
	 * Position shared by every feature of the current file, built from the two fields above; null
	 * until readAllFeaturesCommonVars runs and again after resetValuesFromNetCDF.
	 */
	private LonLatPosition _location;

	public NetCDFToPointSeriesStorageUnitCacheManager(String dataSetName, Map<String, String> parameters) {
		super(dataSetName, parameters);
		// Set after super returns, so any code run by the superclass constructor still sees the
		// previous FEATURE_TYPE value.
		FEATURE_TYPE = FeatureType.POINTSERIES;
	}

	@Override
	protected FeatureIndexEntity getNewFeatureIndexEntity(Map<String, Object> record) {
		// A null record gives an empty entity; otherwise the entity is built from the record's
		// column values.
		if (record == null)
			return new PointSeriesIndexEntity();
		return new PointSeriesIndexEntity(record);
	}

	@Override
	protected Map<SpatioTemporalAxisNames, SingleCRS> getSpatioTemporalCRSMapTemp(OceanSiteNetCDFUtilities nc) {
		// A LinkedHashMap keeps the axes in X, Y, Z, T order for callers that iterate the map.
		Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMapTemp = new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
		spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.X, DefaultGeographicCRS.WGS84);
		spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Y, DefaultGeographicCRS.WGS84);

		/* Z */
		if (nc.isVerticalVarDepth(FEATURE_Z_NAME))
			spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Z, OceanotronCRS.VERTICAL_DEPTH());
		else
			spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Z, OceanotronCRS.VERTICAL_PRES());

		/* Time */
		spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.T, OceanotronCRS.TEMPORAL());

		return spatioTemporalCRSMapTemp;
	}

	@Override
	protected Map<String, RecordMetadataVO> addTimeRecordMetadata(Map<String, RecordMetadataVO> recordMetadataMapTemp, OceanSiteNetCDFUtilities nc) {
		// Uses the time variable's metadata names with the netCDF variable name swapped for the
		// standard short name. For example, with variable V and short name S, a transcoded name
		// V_QC becomes S_QC. String.replace changes every occurrence, not just a prefix.
		RecordMetadataVO recordMetadata = new RecordMetadataVO();
		String standardName = CodeVO.getCriteriaShortName(FEATURE_T_NAME);
		String variableName = nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_T_NAME);

		List<String> metadataNames = new ArrayList<String>();
		for (String metadataName : getMetadataNamesList(variableName, nc)) {
			metadataNames.add(metadataName.replace(variableName, standardName));
		}
		recordMetadata.setMetadataNames(metadataNames);
		recordMetadata.setUnitsOfMeasure(nc.getUnitOfMeasure(variableName));
		// Stored under the short name, so this replaces any time entry already in the map rather
		// than merging with it.
		recordMetadataMapTemp.put(standardName, recordMetadata);
		if (logger.isDebugEnabled())
			logger.debug("Time metadata names" + " : " + standardName + " -> " + recordMetadata.getMetadataNames());

		return recordMetadataMapTemp;
	}

	@Override
	protected Map<String, RecordMetadataVO> addDepthRecordMetadata(Map<String, RecordMetadataVO> recordMetadataMapTemp, OceanSiteNetCDFUtilities nc) {
		// Do nothing
		return recordMetadataMapTemp;
	}

	@Override
	protected Map<String, RecordMetadataVO> addPositionRecordMetadata(Map<String, RecordMetadataVO> recordMetadataMapTemp, OceanSiteNetCDFUtilities nc) {
		// Do Nothing
		return recordMetadataMapTemp;
	}

	@Override
	protected Map<SpatioTemporalAxisNames, ParameterRangeVO> getSpatioTemporalRanges() {
		Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
		// min and max are reused across loop iterations, so each branch below must assign both
		// before they are tested.
		Object min = null;
		Object max = null;
		Connection connexion = dbm.getPoolConnexion();
		try {
			/* spatiotemporal ranges */
			for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
				// Time is indexed as two columns, the axis name plus MIN and plus MAX, so its
				// range comes from the lowest start and the highest end. Every other axis takes
				// its min and max from a single column named after the axis.
				if (axis.equals(SpatioTemporalAxisNames.T)) {
					min = dbm.selectMin(this.dataSetName, axis.toString() + "MIN", connexion);
					max = dbm.selectMax(this.dataSetName, axis.toString() + "MAX", connexion);
					if (min != null) {
						// The database returns SQL Timestamps; these become UTC joda DateTimes
						// built from epoch milliseconds.
						min = new DateTime(((Timestamp) min).getTime(), DateTimeZone.UTC);
					}
					if (max != null) {
						max = new DateTime(((Timestamp) max).getTime(), DateTimeZone.UTC);
					}
				} else {
					min = dbm.selectMin(this.dataSetName, axis.toString(), connexion);
					max = dbm.selectMax(this.dataSetName, axis.toString(), connexion);
				}

				// An axis with no rows, such as an empty table, gets NUMERIC_FILL_VALUE, even for
				// time, so a time range may hold a number instead of a DateTime.
				min = (min == null) ? NUMERIC_FILL_VALUE : min;
				max = (max == null) ? NUMERIC_FILL_VALUE : max;

				spatioTemporalRanges.put(axis, new ParameterRangeVO(min, max));
			}
		} catch (Throwable t) {
			throw t;
		} finally {
			// The pooled connection is returned in every case, whether the queries succeed or
			// throw.
			dbm.close(connexion);
		}
		return spatioTemporalRanges;
	}

	@Override
	protected Map<String, RecordMetadataVO> updateMetadata(String metadataName, RecordMetadataVO currentRecordMetadataVO, Map<String, RecordMetadataVO> recordMetadataVOMap) {
		// An existing entry is kept and changed in place: a differing unit, compared without
		// regard to case, is overwritten by the new one with a warning. A differing metadata-name
		// list is only reported, and only when warn logging is on; the stored list stays as it
		// was. A new name is stored by reference.
		if (recordMetadataVOMap.keySet().contains(metadataName)) {
			/* test unit */
			RecordMetadataVO recordMetadataVO = recordMetadataVOMap.get(metadataName);
			if (!recordMetadataVO.getUnitsOfMeasure().equalsIgnoreCase(currentRecordMetadataVO.getUnitsOfMeasure())) {
				if (logger.isWarnEnabled()) {
					logger.warn(MessagesBU.getString("StorageUnitSession.unitUpdated", metadataName, recordMetadataVO.getUnitsOfMeasure(), currentRecordMetadataVO.getUnitsOfMeasure()));
				}
				recordMetadataVO.setUnitsOfMeasure(currentRecordMetadataVO.getUnitsOfMeasure());
			}
			/* test metadatanameslist */
			if (logger.isWarnEnabled()) {
				if (!recordMetadataVO.getMetadataNames().equals(currentRecordMetadataVO.getMetadataNames())) {
					logger.warn(MessagesBU.getString("StorageUnitSession.metadataList", metadataName));
				}
			}
		} else {
			recordMetadataVOMap.put(metadataName, currentRecordMetadataVO);
		}
		return recordMetadataVOMap;
	}

	@Override
	protected List<String> getMetadataNamesList(String criteriaName, OceanSiteNetCDFUtilities nc) {
		List<String> tempNames = nc.getMetadataNamesList(criteriaName);
		// The output keeps the input's order and size, with each name transcoded against the
		// current records metadata map.
		List<String> metadataNames = new ArrayList<String>(tempNames.size());
		for (String name : tempNames) {
			metadataNames.add(Transcoder.transcodeSuffixeToCriteria(name, this.getRecordsMetadataMap()));
		}
		return metadataNames;
	}

	@Override
	protected void createValuesMeasuresCriterias() {
		List<String> criteriaNames = new ArrayList<String>();
		// Add valuesCriteria
		Map<String, Phenomenon> phenomenonsMap = dataSetMetadata.getPhenomenonsAsMap();
		// For each phenomenon, adds its record value criterion and then one "feature.record."
		// criterion per metadata name. Every standard name in the phenomenon map must also have an
		// entry in the record metadata map.
		for (String standardName : phenomenonsMap.keySet()) {
			// // VALUES
			Phenomenon pheno = phenomenonsMap.get(standardName);
			criteriaNames.add(pheno.getRecordValueCodeVO());
			// // MEASURES
			RecordMetadataVO recordMetadata = dataSetMetadata.getRecordMetadatas().get(standardName);
			for (String metadataName : recordMetadata.getMetadataNames()) {
				criteriaNames.add("feature.record." + metadataName);
			}
		}
		valuesMeasuresCriterias = criteriaNames;
	}

	@Override
	protected abstract OceanSiteNetCDFUtilities getOceanNetCDFUtilities(String fileName) throws IOException, NetcdfFileException;

	@Override
	protected FeatureIndexEntity setPhenoListAndRanges(OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex) {
		HashMap<String, Double> phenoRanges = new HashMap<String, Double>();
		String featurePheno = "";
		// A parameter is listed as present if its min or its max is a number. For example, TEMP
		// with min 2.1 and max 15.3 is listed, while PSAL with both NaN is not, yet PSALMIN and
		// PSALMAX are still stored as NaN. The same map is set on the entity on every pass, so it
		// ends up holding all parameters.
		for (String paramName : _disseminatedParamNamesAsGF3) {
			HashMap<String, Object> minMax = nc.getMinMaxValuesFromNetCDF(paramName, featureIndex.getFileIndex());

			Double phenoFeatureMin = (Double) minMax.get("min");
			Double phenoFeatureMax = (Double) minMax.get("max");

			if (!phenoFeatureMin.isNaN() || !phenoFeatureMax.isNaN()) {
				featurePheno += paramName + HSQLDatabaseManager.PHENOMENONS_SEPARATOR;
			}
			phenoRanges.put(paramName + "MIN", phenoFeatureMin);
			phenoRanges.put(paramName + "MAX", phenoFeatureMax);
			featureIndex.setPhenoRanges(phenoRanges);
		}
		// Removes the separator after the last listed parameter, but only when that last character
		// is a comma.
		if (featurePheno.endsWith(",")) {
			featurePheno = featurePheno.substring(0, featurePheno.length() - 1);
		}
		featureIndex.setPhenomenons(featurePheno);

		return featureIndex;
	}

	/**
	 * @return PointSeriesIndexEntity
	 */
	@Override
	protected FeatureIndexEntity getIndexEntityInstance() {
		return new PointSeriesIndexEntity();
	}

	@Override
	protected void readAllFeaturesCommonVars(OceanSiteNetCDFUtilities nc) {
		// Reads the first position value of each axis, filtered by the position quality flag
		// criterion, once per file; all features indexed from this file then reuse it.
		_phenosList = getPhenoList(nc);
		this._longitude = (Double) nc.getFirstPositionValueFromNetCDF(FEATURE_X_NAME,
				CodeVO.getFeatureMetadataAttributeCriteriaName("position_quality_flag"));
		this._latitude = (Double) nc.getFirstPositionValueFromNetCDF(FEATURE_Y_NAME,
				CodeVO.getFeatureMetadataAttributeCriteriaName("position_quality_flag"));
		this._location = new LonLatPositionImpl(_longitude, _latitude);

	}

	@Override
	protected String getPhenoList(OceanSiteNetCDFUtilities nc) {
		// pheno list is taken from the index file
		return _phenosFromIndexFile;
	}

	@Override
	protected FeatureIndexEntity fillFeatureIndex(OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex) throws Exception {
		int featureNumber = featureIndex.getFileIndex();
		try {
			// If readAllFeaturesCommonVars has not run for this file, _location is null and this
			// throws, and the catch below wraps the exception.
			Double longitude = this._location.getLongitude();
			Double latitude = this._location.getLatitude();

			// The checks run in order (longitude, latitude, z, time), and the first one that fails
			// stops the feature's indexing.
			if (Double.isNaN(longitude)) {
				logger.error(" no longitude value found");
				throw new StorageUnitSessionException("no longitude value found - ");
			}

			if (Double.isNaN(latitude)) {
				logger.error(" no latitude value found");
				throw new StorageUnitSessionException("no latitude value found - ");
			}

			((PointSeriesIndexEntity) featureIndex).setX(longitude);
			((PointSeriesIndexEntity) featureIndex).setY(latitude);

			Double z = getZ(nc, featureNumber);
			if (Double.isNaN(z)) {
				logger.error(" no z value found");
				throw new StorageUnitSessionException("no z value found - ");
			}
			((PointSeriesIndexEntity) featureIndex).setZ(z);

			HashMap<String, DateTime> minMax = nc.getMinMaxDates(featureNumber);
			// Fails only when both dates are missing; a feature with only a start or only an end
			// date is still indexed, with the other bound null.
			if (minMax.get("min") == null && minMax.get("max") == null) {
				logger.error(" t min and t max are NaN");
				throw new StorageUnitSessionException("t min and t max are NaN - ");
			}
			((PointSeriesIndexEntity) featureIndex).setTMin(minMax.get("min"));
			((PointSeriesIndexEntity) featureIndex).setTMax(minMax.get("max"));

		} catch (Exception e) {
			// Every failure, including the StorageUnitSessionExceptions thrown above, is rewrapped
			// here with this prefix added to its message.
			throw new StorageUnitSessionException("error while filling spatiotemporal fields " + e.getMessage(), e);
		}
		return featureIndex;

	}

	/**
	 * Returns the vertical coordinate of the given feature.
	 */
	protected abstract Double getZ(OceanSiteNetCDFUtilities nc, int featureNumber);

	@Override
	protected int getNumberOfFeatures(OceanSiteNetCDFUtilities nc) {
		return nc.getNumberOfFeatures();
	}

	@Override
	protected void resetValuesFromNetCDF() {
		this._location = null;
	}

	protected String getPhenoPresentInThisFeature(String pheno) {
		return "";
	}

	@Override
	protected void createIndexesOnSpatioTemporalColumns() {
		Connection connexion = dbm.getIndexationConnection();

		// Indexes are created only when the dataset table exists; otherwise nothing is run.
		if (dbm.exists(dataSetName, connexion)) {

			StringBuffer sql = new StringBuffer();
			// Index names are the prefix followed by the column names joined together. Because the
			// table name is quoted, SQL matches it with its exact case.
			String indexPrefix = myImportIFManager.getIndexPrefix(dataSetName);

			sql.append("create  index ");
			sql.append(indexPrefix + PointSeriesIndexEntity.x_columnName + PointSeriesIndexEntity.y_columnName);
			sql.append(" on ");
			sql.append('"' + dataSetName + '"');
			sql.append("(" + PointSeriesIndexEntity.x_columnName + "," + PointSeriesIndexEntity.y_columnName + ")");
			dbm.execute(sql.toString(), connexion);

			// Depth gets its own index, separate from position.
			sql = new StringBuffer();
			sql.append("create  index ");
			sql.append(indexPrefix + PointSeriesIndexEntity.z_columnName);
			sql.append(" on ");
			sql.append('"' + dataSetName + '"');
			sql.append("(" + PointSeriesIndexEntity.z_columnName + ")");
			dbm.execute(sql.toString(), connexion);

			// The time index covers both bounds together, in the order tMin then tMax.
			sql = new StringBuffer();
			sql.append("create  index ");
			sql.append(indexPrefix + PointSeriesIndexEntity.tMin_columnName + PointSeriesIndexEntity.tMax_columnName);
			sql.append(" on ");
			sql.append('"' + dataSetName + '"');
			sql.append("(" + PointSeriesIndexEntity.tMin_columnName + "," + PointSeriesIndexEntity.tMax_columnName + ")");
			dbm.execute(sql.toString(), connexion);
		}
	}

}
