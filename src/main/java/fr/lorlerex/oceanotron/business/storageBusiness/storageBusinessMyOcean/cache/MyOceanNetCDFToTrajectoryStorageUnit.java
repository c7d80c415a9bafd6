/*
 * Adapts the NetCDF trajectory cache manager to MyOcean trajectory files by filling in its hooks:
 * config property keys, record-metadata suffixes, parameter types, the index-file importer and the
 * database datasource name. For each file, an OceanSiteNetCDFUtilities built by
 * getOceanNetCDFUtilities is passed to createTrajectoriesInformationMap, which stores
 * per-trajectory information in the shared _trajectoriesInformationMap. fillFeatureIndex then
 * looks up that map by the feature's file index and copies the x/y/t/z ranges and time/depth
 * indexes into a TrajectoryIndexEntity. So the map must be built for the current file before any
 * feature index is filled. getPhenoList removes the coordinate variables from the phenomenon list
 * read from the index file.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.cache;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.common.HSQLDatabaseManager;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetCDFFileType;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.TrajectoryIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.ImportIndexFilesManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToTrajectoryStorageUnitCacheManager;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.util.CollectionUtil;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

public class MyOceanNetCDFToTrajectoryStorageUnit extends
		NetCDFToTrajectoryStorageUnitCacheManager {

	private static Log logger = LogFactory
			.getLog(MyOceanNetCDFToTrajectoryStorageUnit.class);

	/**
	 * Names of storage unit parameters read in createTrajectoriesInformationMap and handed, as
	 * unparsed strings, to nc.getTrajectoriesInformation.
	 */
	private static final String TIME_PARAMETER = "TIME";
	private static final String DISTANCE_ORTHO_PARAMETER = "DISTANCE_ORTHO";

	/**
	 * Returned as-is by getFeatureMetadata. Using name() makes each entry the exact enum constant
	 * name, whether it comes from the current or the deprecated enum.
	 */
	protected String[] featureMetadata = { CodeVO.featureMetadata.position_quality_flag.name(),
			CodeVO.featureMetadata.z_quality_flag.name(), CodeVO.featureMetadata.t_quality_flag.name(),
			CodeVO.featureMetadataDeprecated.juld_location.name(), CodeVO.featureMetadata.project_name.name(),
			CodeVO.featureMetadata.pi_name.name(),
			CodeVO.featureMetadata.direction.name(), CodeVO.featureMetadata.data_centre.name(),
			CodeVO.featureMetadata.inst_reference.name(), CodeVO.featureMetadata.date_creation.name(),
			CodeVO.featureMetadata.date_update.name(), CodeVO.featureMetadata.wmo_inst_type.name(),
			CodeVO.featureMetadataDeprecated.wmo_platform_code.name(), CodeVO.featureMetadataDeprecated.cycle_number.name(),
			CodeVO.featureMetadataDeprecated.data_state_indicator.name(), CodeVO.featureMetadataDeprecated.positioning_system.name(),
			CodeVO.featureMetadataDeprecated.data_type.name(), CodeVO.featureMetadataDeprecated.institution.name(),
			CodeVO.featureMetadataDeprecated.site_code.name(),
			CodeVO.featureMetadataDeprecated.source.name(), CodeVO.featureMetadataDeprecated.history.name(),
			CodeVO.featureMetadataDeprecated.data_mode.name(),
			CodeVO.featureMetadataDeprecated.quality_control_indicator.name(), CodeVO.featureMetadataDeprecated.quality_index.name(),
			CodeVO.featureMetadataDeprecated.references.name(), CodeVO.featureMetadataDeprecated.comment.name(),
			CodeVO.featureMetadataDeprecated.conventions.name(), CodeVO.featureMetadataDeprecated.title.name(),
			CodeVO.featureMetadataDeprecated.naming_authority.name(),
			CodeVO.featureMetadataDeprecated.cdm_data_type.name(), CodeVO.featureMetadataDeprecated.area.name(),
			CodeVO.featureMetadataDeprecated.institution_reference.name(), CodeVO.featureMetadataDeprecated.contact.name(),
			CodeVO.featureMetadataDeprecated.author.name(),
			CodeVO.featureMetadataDeprecated.data_assembly_center.name(), CodeVO.featureMetadataDeprecated.distribution_statement.name(),
			CodeVO.featureMetadataDeprecated.citation.name(), CodeVO.featureMetadataDeprecated.update_interval.name(),
			CodeVO.featureMetadataDeprecated.qc_manual.name() };

	/**
	 * Stays null until the first getRecordsMetadataMap call builds it; later calls reuse that
	 * instance.
	 */
	private Map<CodeVO.recordMetadata, String> recordMetadataMap = null;

	public MyOceanNetCDFToTrajectoryStorageUnit(String storageUnitName,
			Map<String, String> storageUnitParameters) {

		super(storageUnitName, storageUnitParameters);

		// These are assigned after super(...) returns, so they replace whatever the parent
		// constructor set. Anything read during the parent constructor still sees the earlier
		// values.
		this.THESAURUS_PROPERTY = "MyOceanNetCDFToTrajectory.thesaurus"; //$NON-NLS-1$
		this.QUALITY_PROTOCOL_PROPERTY = "MyOceanNetCDFToTrajectory.qualityProtocol"; //$NON-NLS-1$
		this.PHENOMENON_AUTHORITY_PROPERTY = "MyOceanNetCDFToTrajectory.phenomenonAuthority"; //$NON-NLS-1$
	}

	@Override
	public Map<CodeVO.recordMetadata, String> getRecordsMetadataMap() {
		if (this.recordMetadataMap == null) {
			this.recordMetadataMap = new HashMap<CodeVO.recordMetadata, String>();
			// Each record metadata kind maps to a suffix string. This same map instance is passed
			// into every OceanSiteNetCDFUtilities created by getOceanNetCDFUtilities.
			recordMetadataMap.put(CodeVO.recordMetadata.quality_flag, "_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.uncertainty, "_UNCERTAINTY");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted, "_ADJUSTED");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_quality_flag, "_ADJUSTED_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_data_mode, "_ADJUSTED_DM");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_error, "_ADJUSTED_ERROR");
			recordMetadataMap
					.put(CodeVO.recordMetadata.adjusted_error_quality_flag, "_ADJUSTED_ERROR_QC");
			recordMetadataMap
					.put(CodeVO.recordMetadata.adjusted_error_data_mode, "_ADJUSTED_ERROR_DM");
			recordMetadataMap.put(CodeVO.recordMetadata.data_mode, "_DM");
			recordMetadataMap.put(CodeVO.recordMetadata.source, "_SOURCE");
			recordMetadataMap.put(CodeVO.recordMetadata.corrected, "_CORRECTED");
			recordMetadataMap.put(CodeVO.recordMetadata.corrected_quality_flag, "_CORRECTED_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.accuracy, "_ACCURACY");
		}
		return recordMetadataMap;
	}

	@Override
	public LinkedHashMap<String, String> getParamTypes() {
		// Returns the static map owned by MyOceanImportIndexFilesManager itself, so a caller that
		// changes it changes it for every instance.
		return MyOceanImportIndexFilesManager.paramTypes;
	}

	@Override
	protected List<String> getDisseminatedParametersNames(
			OceanSiteNetCDFUtilities nc) {
		// The file argument is ignored; the inherited list is returned for every file.
		return _disseminated_parameters;
	}

	@Override
	protected ImportIndexFilesManager getNewImportIndexFilesManager() {
		return new MyOceanImportIndexFilesManager();
	}

	@Override
	protected OceanSiteNetCDFUtilities getOceanNetCDFUtilities(
			String netCDFFileName) throws IOException, NetcdfFileException {
		// The record-metadata suffix map and the inherited _disseminated_qcflag are passed in so
		// the reader applies this unit's naming and QC settings.
		return new OceanSiteNetCDFUtilities(netCDFFileName,
				"myOcean trajectory data", getRecordsMetadataMap(),
				_disseminated_qcflag);
	}

	/**
	 * Fills the spatiotemporal bounds of one trajectory. The caller must pass a
	 * TrajectoryIndexEntity, because every setter call casts to it. X, Y and T are rejected only
	 * when both bounds are missing; Z is stored with no check at all.
	 */
	@Override
	protected FeatureIndexEntity fillFeatureIndex(
			OceanSiteNetCDFUtilities nc,
			FeatureIndexEntity featureIndex) throws Exception {

		// get featureType index
		int featureNumber = featureIndex.getFileIndex();
		// get corresponding featureInformation
		OceanSiteNetCDFUtilities.TrajectoryInformation currentTrajectoryInformation = _trajectoriesInformationMap
				.get(featureNumber);

		try {
			// spatiotemporal range
			// X
			ParameterRangeVO longitudeRange = nc.getFeatureParameterRange(
					NetCDFFileType.MYOCEAN_TRAJECTORY
							.getNetCDFVariableName(FEATURE_X_NAME),
							currentTrajectoryInformation);
			// The casts assume the range holds Double values; a ClassCastException inside the try
			// is caught and wrapped like any other error.
			Double xMin = (Double) longitudeRange.getMinValue();
			Double xMax = (Double) longitudeRange.getMaxValue();
			// A range is rejected only when both bounds are NaN. For example, xMin NaN with xMax
			// 12.5 passes and both are stored.
			if (xMin.isNaN() && xMax.isNaN()) {
				logger.error(" x min and x max are NaN");
				throw new StorageUnitSessionException(
						"x min and x max are NaN" + " - ");
			}
			((TrajectoryIndexEntity) featureIndex).setXMin(xMin);
			((TrajectoryIndexEntity) featureIndex).setXMax(xMax);

			// Y
			ParameterRangeVO latitudeRange = nc.getFeatureParameterRange(
					NetCDFFileType.MYOCEAN_TRAJECTORY
							.getNetCDFVariableName(FEATURE_Y_NAME),
							currentTrajectoryInformation);
			Double yMin = (Double) latitudeRange.getMinValue();
			Double yMax = (Double) latitudeRange.getMaxValue();
			if (yMin.isNaN() && yMax.isNaN()) {
				logger.error(" y min and y max are NaN");
				throw new StorageUnitSessionException(
						"y min and y max are NaN" + " - ");
			}
			((TrajectoryIndexEntity) featureIndex).setYMin(yMin);
			((TrajectoryIndexEntity) featureIndex).setYMax(yMax);

			// T
			ParameterRangeVO timeRange = nc
					.getFeatureParameterRange(NetCDFFileType.MYOCEAN_TRAJECTORY.getNetCDFVariableName(FEATURE_T_NAME),
							currentTrajectoryInformation);
			// For time, a missing bound is null rather than NaN, so the check below tests for null
			// despite its log text.
			DateTime tMin = (DateTime) timeRange.getMinValue();
			DateTime tMax = (DateTime) timeRange.getMaxValue();
			if ((tMin == null) && (tMax == null)) {
				logger.error(" t min and t max are NaN");
				throw new StorageUnitSessionException(
						"t min and t max are NaN" + " - ");
			}
			((TrajectoryIndexEntity) featureIndex).setTMin(tMin);
			((TrajectoryIndexEntity) featureIndex).setTMax(tMax);

			// Z
			ParameterRangeVO zRange = nc.getFeatureParameterRange(
					NetCDFFileType.MYOCEAN_TRAJECTORY
							.getNetCDFVariableName(FEATURE_Z_NAME),
							currentTrajectoryInformation);
			((TrajectoryIndexEntity) featureIndex).setZMin((Double) zRange
					.getMinValue());
			((TrajectoryIndexEntity) featureIndex).setZMax((Double) zRange
					.getMaxValue());

			// time and depth indexes of the trajectory
			((TrajectoryIndexEntity) featureIndex)
					.setTimeIndexMin(currentTrajectoryInformation
							.getFirstTimeIndex());
			((TrajectoryIndexEntity) featureIndex)
					.setTimeIndexMax(currentTrajectoryInformation
							.getLastTimeIndex());
			((TrajectoryIndexEntity) featureIndex)
					.setDepthIndex(currentTrajectoryInformation.getDepthIndex());

		} catch (Exception e) {
			// This also catches the StorageUnitSessionExceptions thrown above, so callers always
			// see this outer message with the specific one as its cause. The class name is
			// appended with no separator.
			throw new StorageUnitSessionException(
					"error while filling spatiotemporal fields"
							+ this.getClass().getName(), e);
		}

		// Returns the same object it received, now filled in, not a new entity.
		return featureIndex;
	}

	@Override
	protected void createTrajectoriesInformationMap(OceanSiteNetCDFUtilities nc) {
		// Both values are read fresh for each file, so a configuration change affects the next
		// file processed.
		String deltaTime = getParameter(TIME_PARAMETER);
		String distanceOrtho = getParameter(DISTANCE_ORTHO_PARAMETER);
		// Replaces the map for the current file. Its keys are the file indexes that
		// fillFeatureIndex later looks up.
		this._trajectoriesInformationMap = nc.getTrajectoriesInformation(
				deltaTime, distanceOrtho);
		// The guard keeps the message from being built when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Fichier : "
					+ nc.getNetCDFFileName()
					+ ", trajectories number : "
					+ this._trajectoriesInformationMap.keySet().size());
		}

	}

	@Override
	protected String getPhenoList(OceanSiteNetCDFUtilities nc) {
		// _phenosFromIndexFile is a comma-separated list. For example, "a,b,c", where b is the
		// file's Y variable name, becomes "a,c" at the end.
		List<String> phenoList = CollectionUtil.stringToList(
				_phenosFromIndexFile, ",");

		// Each coordinate is removed under both the fixed MyOcean name and the file's own mapped
		// name, so it goes even when the file maps it differently. List.remove drops only one
		// occurrence per call, so a name listed twice can survive.
		phenoList.remove(NetCDFFileType.MYOCEAN_TRAJECTORY.getNetCDFVariableName(FEATURE_Y_NAME));
		phenoList
				.remove(nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_Y_NAME));
		phenoList.remove(NetCDFFileType.MYOCEAN_TRAJECTORY.getNetCDFVariableName(FEATURE_X_NAME));
		phenoList
				.remove(nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_X_NAME));
		phenoList.remove(NetCDFFileType.MYOCEAN_TRAJECTORY.getNetCDFVariableName(FEATURE_T_NAME));
		phenoList
				.remove(nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_T_NAME));
		phenoList.remove(NetCDFFileType.MYOCEAN_TRAJECTORY.getNetCDFVariableName(FEATURE_Z_NAME));
		phenoList
				.remove(nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_Z_NAME));

		// Rejoined with commas in the same order, minus the coordinate names.
		return CollectionUtil.listToString(phenoList, ",");
	}

	@Override
	protected String[] getFeatureMetadata() {
		// Hands out the field itself, so a caller that writes to the array changes it for later
		// calls too.
		return this.featureMetadata;
	}

	@Override
	public Map<String, String> getDatabaseParameters() {
		// A new map replaces the field on every call. If the config lookup fails, the error is
		// logged and rethrown as an unchecked exception.
		databaseParameter = new HashMap<String, String>();
		try {
			// The datasource name is the only entry, stored under
			// HSQLDatabaseManager.DATASOURCE_NAME.
			databaseParameter.put(
					HSQLDatabaseManager.DATASOURCE_NAME,
					DataSetManager
							.getInstance()
							.getConfigProperty(
									"MyOceanDataBase.datasourceName")); //$NON-NLS-1$
		} catch (ManagerException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			// The field was already replaced by an empty map before the lookup, so after this
			// exception databaseParameter holds no entries.
			throw new IllegalStateException(
					"datasource name could not be read from the configuration", e);
		}
		return databaseParameter;
	}
}
