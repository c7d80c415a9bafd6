/*
 * Caches trajectory-type NetCDF files into a database index table and describes the resulting data
 * set, filling in the trajectory-specific hooks of StorageUnitCacheManager. Axis ranges are read
 * back from the table's MIN/MAX columns through dbm. Axis CRSs come from the NetCDF file. Time,
 * depth and position metadata names are rewritten from file variable names to standard names.
 * Per-feature phenomenon lists and ranges are stored on each index entity, and composite indexes
 * are created on the spatio-temporal columns. The shared _trajectoriesInformationMap is filled by
 * a subclass through createTrajectoriesInformationMap. It must be populated before
 * getNumberOfFeatures or setPhenoListAndRanges run, since both read it directly.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.StorageUnitCacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.TrajectoryIndexEntity;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.util.Transcoder;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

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
 * Subclasses supply the file-layout-specific parts: building the trajectory information map,
 * computing the phenomenon list, and filling each feature index entity.
 */
public abstract class NetCDFToTrajectoryStorageUnitCacheManager extends
    StorageUnitCacheManager {

    private static Log logger = LogFactory
	    .getLog(NetCDFToTrajectoryStorageUnitCacheManager.class);

    /**
     * @uml.property  name="_trajectoriesInformationMap"
     */
    protected Map<Integer, OceanSiteNetCDFUtilities.TrajectoryInformation> _trajectoriesInformationMap;

    /**
     * Trajectory criteria names per axis. FEATURE_Z_NAME and FEATURE_T_NAME are mapped through the
     * file's variable map to find the actual NetCDF variables, and through CodeVO to get their
     * standard short names.
     */
    protected final static String FEATURE_X_NAME = CodeVO.spatioTempCode.x
	    .getCriteriaName(FeatureType.TRAJECTORY);
    protected final static String FEATURE_Y_NAME = CodeVO.spatioTempCode.y
	    .getCriteriaName(FeatureType.TRAJECTORY);
    protected final static String FEATURE_T_NAME = CodeVO.spatioTempCode.t
	    .getCriteriaName(FeatureType.TRAJECTORY);
    protected final static String FEATURE_Z_NAME = CodeVO.spatioTempCode.z
	    .getCriteriaName(FeatureType.TRAJECTORY);

    public NetCDFToTrajectoryStorageUnitCacheManager(String dataSetName,
	    Map<String, String> parameters) {
	super(dataSetName, parameters);
	// Assigned after super returns, so any use of FEATURE_TYPE inside the superclass constructor
	// still sees the earlier value.
	FEATURE_TYPE = FeatureType.TRAJECTORY;
    }

    /**
     * A null record yields an empty entity to be filled from a file. A non-null record builds an
     * entity from an existing table row.
     */
    @Override
    protected FeatureIndexEntity getNewFeatureIndexEntity(
	    Map<String, Object> record) {
	if (record == null) {
	    return new TrajectoryIndexEntity();
	} else {
	    return new TrajectoryIndexEntity(record);
	}
    }

    @Override
    protected Map<SpatioTemporalAxisNames, ParameterRangeVO> getSpatioTemporalRanges() {
	Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
	// REQUETE POUR AVOIR LES MINS ET MAXS DES PARAMETERS DE LA TABLE
	Object min = null;
	Object max = null;

	// One pooled connection serves every axis query and is handed back in the finally block, even
	// when a select throws.
	Connection connexion = dbm.getPoolConnexion();
	try {
	    for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
		// Column names are the axis's toString plus a suffix; with the default enum toString, axis
		// X reads columns XMIN and XMAX.
		min = dbm.selectMin(this.dataSetName, axis.toString() + "MIN",
			connexion);
		max = dbm.selectMax(this.dataSetName, axis.toString() + "MAX",
			connexion);
		// if it's a date, convert to UTC date time
		if (axis.equals(SpatioTemporalAxisNames.T)) {
		    // Time bounds arrive as SQL Timestamps and are rebuilt as UTC DateTimes from their
		    // epoch milliseconds, so the server's local zone does not shift them.
		    if (min != null) {
			min = new DateTime(((Timestamp) min).getTime(),
				DateTimeZone.UTC);
		    }
		    if (max != null) {
			max = new DateTime(((Timestamp) max).getTime(),
				DateTimeZone.UTC);
		    }
		}
		// An empty table or an all-null column gives null bounds. These become NUMERIC_FILL_VALUE,
		// so every axis still gets an entry; for T this is the numeric fill, not a DateTime.
		min = min == null ? NUMERIC_FILL_VALUE : min;
		max = max == null ? NUMERIC_FILL_VALUE : max;
		spatioTemporalRanges.put(axis, new ParameterRangeVO(min, max));
	    }
	    return spatioTemporalRanges;
	} finally {
	    if (connexion != null) {
		dbm.close(connexion);
	    }
	}
    }

    @Override
    protected Map<SpatioTemporalAxisNames, SingleCRS> getSpatioTemporalCRSMapTemp(
	    OceanSiteNetCDFUtilities nc) {
	// LinkedHashMap keeps the X, Y, Z, T insertion order for callers that iterate it.
	Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMapTemp = new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
	spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.X,
		DefaultGeographicCRS.WGS84);
	spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Y,
		DefaultGeographicCRS.WGS84);

	// The vertical CRS depends on the file: a depth variable gives the depth CRS, and anything
	// else is treated as pressure.
	if (nc.isVerticalVarDepth(FEATURE_Z_NAME)) {
	    spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Z,
		    OceanotronCRS.VERTICAL_DEPTH());

	} else {
	    spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Z,
		    OceanotronCRS.VERTICAL_PRES());
	}
	spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.T,
		OceanotronCRS.TEMPORAL());
	return spatioTemporalCRSMapTemp;
    }

    @Override
    protected Map<String, RecordMetadataVO> addTimeRecordMetadata(
	    Map<String, RecordMetadataVO> recordMetadataMapTemp,
	    OceanSiteNetCDFUtilities nc) {
	RecordMetadataVO recordMetadata = new RecordMetadataVO();

	// The file's time variable name is replaced by the standard short name in every metadata name.
	// For example, if the variable were TIME and the short name time, TIME_QC would become
	// time_QC. String.replace rewrites every occurrence, not just a prefix.
	String standardName = CodeVO.getCriteriaShortName(FEATURE_T_NAME);
	String variableName = nc.getNetCDFFileTypeVariablesMap()
		.getNetCDFVariableName(FEATURE_T_NAME);

	List<String> metadataNames = new ArrayList<String>();
	for (String metadataName : getMetadataNamesList(variableName, nc)) {
	    metadataNames.add(metadataName.replace(variableName, standardName));
	}
	recordMetadata.setMetadataNames(metadataNames);
	recordMetadata.setUnitsOfMeasure(nc.getUnitOfMeasure(variableName));
	recordMetadataMapTemp.put(standardName, recordMetadata);

	if (logger.isDebugEnabled()) {
	    logger.debug("Time metadata names : " + standardName + " -> "
		    + recordMetadata.getMetadataNames());
	}

	return recordMetadataMapTemp;
    }

    @Override
    protected Map<String, RecordMetadataVO> addDepthRecordMetadata(
	    Map<String, RecordMetadataVO> recordMetadataMapTemp,
	    OceanSiteNetCDFUtilities nc) {
	RecordMetadataVO recordMetadata = new RecordMetadataVO();

	// Same renaming as for time, applied to the vertical variable. The entry is stored under the
	// standard short name, replacing any earlier entry with that key.
	String standardName = CodeVO.getCriteriaShortName(FEATURE_Z_NAME);
	String variableName = nc.getNetCDFFileTypeVariablesMap()
		.getNetCDFVariableName(FEATURE_Z_NAME);

	List<String> metadataNames = new ArrayList<String>();
	for (String metadataName : getMetadataNamesList(variableName, nc)) {
	    metadataNames.add(metadataName.replace(variableName, standardName));
	}
	recordMetadata.setMetadataNames(metadataNames);
	recordMetadata.setUnitsOfMeasure(nc.getUnitOfMeasure(variableName));
	recordMetadataMapTemp.put(standardName, recordMetadata);

	if (logger.isDebugEnabled()) {
	    logger.debug("Depth metadata names : " + standardName + " -> "
		    + recordMetadata.getMetadataNames());
	}

	return recordMetadataMapTemp;
    }

    @Override
    protected Map<String, RecordMetadataVO> addPositionRecordMetadata(
	    Map<String, RecordMetadataVO> recordMetadataMapTemp,
	    OceanSiteNetCDFUtilities nc) {
	RecordMetadataVO recordMetadata = new RecordMetadataVO();

	List<String> metadataNames = new ArrayList<String>();
	// Position has no single variable, so its metadata is looked up under "POSITION" and renamed
	// to lowercase "position". Its unit is the empty string.
	for (String metadataName : getMetadataNamesList(
		"position".toUpperCase(), nc)) {
	    metadataNames.add(metadataName.replace(
		    "position".toUpperCase(), "position"));
	}
	recordMetadata.setMetadataNames(metadataNames);
	recordMetadata.setUnitsOfMeasure("");
	recordMetadataMapTemp.put("position", recordMetadata);

	if (logger.isDebugEnabled()) {
	    logger.debug("Position metadata names : position -> "
		    + recordMetadata.getMetadataNames());
	}

	return recordMetadataMapTemp;
    }

    @Override
    protected Map<String, RecordMetadataVO> updateMetadata(
	    String metadataName, RecordMetadataVO currentRecordMetadataVO,
	    Map<String, RecordMetadataVO> recordMetadataVOMap) {

	// Merges one variable's metadata into the shared map, which is changed in place and also
	// returned. A new name is added as given. For a known name, the unit is overwritten by the
	// current file's unit, with a warning. A differing metadata name list only triggers a warning,
	// and the stored list is kept.
	if (recordMetadataVOMap.keySet().contains(metadataName)) {

	    RecordMetadataVO recordMetadataVO = recordMetadataVOMap
		    .get(metadataName);

	    // Units are compared ignoring case, so "M" and "m" count as the same and no update or
	    // warning happens.
	    if (!recordMetadataVO.getUnitsOfMeasure().equalsIgnoreCase(
		    currentRecordMetadataVO.getUnitsOfMeasure())) {
		if (logger.isWarnEnabled()) {
		    logger.warn(MessagesBU.getString(
			    "StorageUnitSession.unitUpdated", metadataName,
			    recordMetadataVO.getUnitsOfMeasure(),
			    currentRecordMetadataVO.getUnitsOfMeasure()));
		}
		recordMetadataVO
			.setUnitsOfMeasure(currentRecordMetadataVO
				.getUnitsOfMeasure());
	    }

	    // Lists are compared with List.equals, so the same names in a different order still count
	    // as different.
	    if (logger.isWarnEnabled() && (!recordMetadataVO.getMetadataNames().equals(
		    currentRecordMetadataVO.getMetadataNames()))) {
		if (logger.isWarnEnabled()) {
		    logger.warn(MessagesBU.getString(
			    "StorageUnitSession.metadataList", metadataName));
		}
	    }
	} else {
	    recordMetadataVOMap.put(metadataName, currentRecordMetadataVO);
	}

	return recordMetadataVOMap;
    }

    @Override
    protected List<String> getMetadataNamesList(String criteriaName,
	    OceanSiteNetCDFUtilities nc) {
	// Raw names from the file are transcoded against the current records metadata map, keeping
	// their order and count.
	List<String> tempNames = nc.getMetadataNamesList(criteriaName);
	List<String> metadataNames = new ArrayList<String>(tempNames.size());
	for (String name : tempNames) {
	    metadataNames.add(Transcoder.transcodeSuffixeToCriteria(name,
		    this.getRecordsMetadataMap()));
	}
	return metadataNames;
    }

    /**
     * construction de la liste valuesmeasuresCriterias pour le metadataset
     */
    @Override
    protected void createValuesMeasuresCriterias() {
	// For each phenomenon, the criteria list gets its record value code followed by
	// "feature.record." plus each of its metadata names. A phenomenon with names [A, B] adds three
	// entries. Each phenomenon's standard name needs a record metadata entry, or getMetadataNames
	// is called on null.
	List<String> criteriaNames = new ArrayList<String>();
	Map<String, Phenomenon> phenomenonsMap = this.dataSetMetadata
		.getPhenomenonsAsMap();
	for (String standardName : phenomenonsMap.keySet()) {
	    Phenomenon pheno = phenomenonsMap.get(standardName);
	    criteriaNames.add(pheno.getRecordValueCodeVO());

	    RecordMetadataVO recordMetadata = this.dataSetMetadata
		    .getRecordMetadatas().get(standardName);
	    for (String metadataName : recordMetadata.getMetadataNames()) {
		criteriaNames.add("feature.record." + metadataName);
	    }
	}

	this.valuesMeasuresCriterias = criteriaNames;
    }

    @Override
    protected abstract void createTrajectoriesInformationMap(
	    OceanSiteNetCDFUtilities nc);

    @Override
    protected abstract String getPhenoList(OceanSiteNetCDFUtilities nc);

    @Override
    protected FeatureIndexEntity setPhenoListAndRanges(OceanSiteNetCDFUtilities nc,
	    FeatureIndexEntity featureIndex) {
	// For each disseminated parameter, the range is read for this feature's trajectory, found by
	// the entity's file index. MIN and MAX are stored whatever their value, but the parameter
	// joins the phenomenon list only when at least one bound is not NaN. For example, A with (NaN,
	// 3) and B with (NaN, NaN) give the list "A".
	HashMap<String, Double> phenoRanges = new HashMap<String, Double>();
	String featurePheno = "";
	Double phenoFeatureMin;
	Double phenoFeatureMax;
	for (String paramName : this._disseminatedParamNamesAsGF3) {
	    ParameterRangeVO parameterRange = nc.getFeatureParameterRange(paramName, this._trajectoriesInformationMap.get(featureIndex.getFileIndex()));
	    // The range bounds are cast to Double, so getFeatureParameterRange must return Double
	    // values here.
	    phenoFeatureMin = (Double)parameterRange.getMinValue();
	    phenoFeatureMax = (Double)parameterRange.getMaxValue();
	    if (!Double.isNaN(phenoFeatureMin) || !Double.isNaN(phenoFeatureMax)) {
		featurePheno += paramName + ",";
	    }

	    phenoRanges.put(paramName + "MIN", phenoFeatureMin);
	    phenoRanges.put(paramName + "MAX", phenoFeatureMax);

	    featureIndex.setPhenoRanges(phenoRanges);
	}

	// Drops the trailing comma. If no parameter qualified, the list stays empty.
	if (featurePheno.endsWith(",")) {
	    featurePheno = featurePheno.substring(0, featurePheno.length() - 1);
	}
	featureIndex.setPhenomenons(featurePheno);
	return featureIndex;
    }

    @Override
    protected void readAllFeaturesCommonVars(OceanSiteNetCDFUtilities nc) {
	// The phenomenon list is computed once per file through the subclass and kept in _phenosList.
	this._phenosList = this.getPhenoList(nc);
    }

    @Override
    protected abstract FeatureIndexEntity fillFeatureIndex(
	    OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex)
	    throws Exception;

    @Override
    protected void resetValuesFromNetCDF() {}

    @Override
    protected int getNumberOfFeatures(OceanSiteNetCDFUtilities nc) {
	// Features are counted as trajectory entries, so this returns zero until the map has been
	// filled.
	return _trajectoriesInformationMap.keySet().size();
    }

    @Override
    protected FeatureIndexEntity getIndexEntityInstance() {
	return new TrajectoryIndexEntity();
    }

    @Override
    protected void createIndexesOnSpatioTemporalColumns() {
	// Indexes are built only when the data set's table exists. Each index covers a MIN/MAX column
	// pair and is named prefix + min column + max column.
	Connection connexion = this.dbm.getIndexationConnection();
	if (this.dbm.exists(this.dataSetName, connexion)) {
	    // X
	    StringBuffer sql = new StringBuffer();
	    String indexPrefix = this.myImportIFManager.getIndexPrefix(this.dataSetName);
	    sql.append("create  index ");
	    sql.append(indexPrefix + TrajectoryIndexEntity.xMin_columnName
		    + TrajectoryIndexEntity.xMax_columnName);
	    sql.append(" on ");
	    // Double quotes make the table name a quoted SQL identifier, so its case and characters
	    // are kept as given.
	    sql.append("\"" + this.dataSetName + "\"");
	    sql.append("(" + TrajectoryIndexEntity.xMin_columnName + ","
		    + TrajectoryIndexEntity.xMax_columnName + ")");
	    // Each index statement is built in its own buffer and executed on its own, in the order X,
	    // Y, Z, T, over the indexation connection.
	    this.dbm.execute(sql.toString(), connexion);

	    // Y
	    sql = new StringBuffer();
	    sql.append("create  index ");
	    sql.append(indexPrefix + TrajectoryIndexEntity.yMin_columnName
		    + TrajectoryIndexEntity.yMax_columnName);
	    sql.append(" on ");
	    sql.append("\"" + this.dataSetName + "\"");
	    sql.append("(" + TrajectoryIndexEntity.yMin_columnName + ","
		    + TrajectoryIndexEntity.yMax_columnName + ")");
	    this.dbm.execute(sql.toString(), connexion);

	    // Z
	    sql = new StringBuffer();
	    sql.append("create  index ");
	    sql.append(indexPrefix + TrajectoryIndexEntity.zMin_columnName
		    + TrajectoryIndexEntity.zMax_columnName);
	    sql.append(" on ");
	    sql.append("\"" + this.dataSetName + "\"");
	    sql.append("(" + TrajectoryIndexEntity.zMin_columnName + ","
		    + TrajectoryIndexEntity.zMax_columnName + ")");
	    this.dbm.execute(sql.toString(), connexion);

	    // T
	    sql = new StringBuffer();
	    sql.append("create  index ");
	    sql.append(indexPrefix + TrajectoryIndexEntity.tMin_columnName
		    + TrajectoryIndexEntity.tMax_columnName);
	    sql.append(" on ");
	    sql.append("\"" + this.dataSetName + "\"");
	    sql.append("(" + TrajectoryIndexEntity.tMin_columnName + ","
		    + TrajectoryIndexEntity.tMax_columnName + ")");
	    this.dbm.execute(sql.toString(), connexion);
	}

    }

}
