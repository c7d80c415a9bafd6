/*
 * Adapts the generic NetCDF profile cache manager to MyOcean vertical-profile files by overriding
 * its hooks with fixed or lazily built values. The superclass runs the loading; this class
 * supplies configuration property keys, the record-metadata name fragments, the feature metadata
 * names, the index column types and the database datasource name. Each file is opened through
 * getOceanNetCDFUtilities, which receives the metadata map and the inherited disseminated QC flag.
 * The constructor must let the superclass finish before the three property names are overwritten.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.cache;

import fr.lorlerex.oceanotron.business.storageBusiness.common.HSQLDatabaseManager;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.ImportIndexFilesManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToProfileStorageUnitCacheManager;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyOceanNetCDFToProfileStorageUnit extends NetCDFToProfileStorageUnitCacheManager  {
	
	private static Log logger = LogFactory.getLog(MyOceanNetCDFToProfileStorageUnit.class);
	
	/**
	 * Field initializers run after super(...) returns and before the rest of the constructor body.
	 * Entries are enum constant names from both the current and deprecated feature metadata enums,
	 * and getFeatureMetadata returns this very array, so a caller changing it changes it for later
	 * calls.
	 */
	protected String[] featureMetadata_2 = {
			CodeVO.featureMetadata.position_quality_flag.name(),
			CodeVO.featureMetadata.z_quality_flag.name(),
			CodeVO.featureMetadata.t_quality_flag.name(),
			CodeVO.featureMetadataDeprecated.juld_location.name(),
			CodeVO.featureMetadata.project_name.name(),
			CodeVO.featureMetadata.pi_name.name(), 
			CodeVO.featureMetadata.direction.name(),
			CodeVO.featureMetadata.data_centre.name(),
			CodeVO.featureMetadata.inst_reference.name(),
			CodeVO.featureMetadata.date_creation.name(),
			CodeVO.featureMetadata.date_update.name(),
			CodeVO.featureMetadata.wmo_inst_type.name(),
			CodeVO.featureMetadataDeprecated.wmo_platform_code.name(),
			CodeVO.featureMetadataDeprecated.cycle_number.name(),
			CodeVO.featureMetadataDeprecated.data_state_indicator.name(),
			CodeVO.featureMetadataDeprecated.positioning_system.name(),
			CodeVO.featureMetadataDeprecated.data_type.name(),
			CodeVO.featureMetadataDeprecated.institution.name(),
			CodeVO.featureMetadataDeprecated.site_code.name(),
			CodeVO.featureMetadataDeprecated.source.name(),
			CodeVO.featureMetadataDeprecated.history.name(),
			CodeVO.featureMetadataDeprecated.data_mode.name(),
			CodeVO.featureMetadataDeprecated.quality_control_indicator.name(),
			CodeVO.featureMetadataDeprecated.quality_index.name(),
			CodeVO.featureMetadataDeprecated.references.name(),
			CodeVO.featureMetadataDeprecated.comment.name(),
			CodeVO.featureMetadataDeprecated.conventions.name(),
			CodeVO.featureMetadataDeprecated.title.name(),
			CodeVO.featureMetadataDeprecated.naming_authority.name(),
			CodeVO.featureMetadataDeprecated.cdm_data_type.name(),
			CodeVO.featureMetadataDeprecated.area.name(),
			CodeVO.featureMetadataDeprecated.institution_reference.name(),
			CodeVO.featureMetadataDeprecated.contact.name(),
			CodeVO.featureMetadataDeprecated.author.name(),
			CodeVO.featureMetadataDeprecated.data_assembly_center.name(),
			CodeVO.featureMetadataDeprecated.distribution_statement.name(),
			CodeVO.featureMetadataDeprecated.citation.name(),
			CodeVO.featureMetadataDeprecated.update_interval.name(),
			CodeVO.featureMetadataDeprecated.qc_manual.name(),
			};

	/**
	 * Stays null until getRecordsMetadataMap first runs.
	 */
	private Map<CodeVO.recordMetadata, String> recordMetadataMap = null;

	/**
	 * Constructor
	 */
	public MyOceanNetCDFToProfileStorageUnit(String dataSetName,
			Map<String, String> parameters) {
		// The superclass constructor completes first, so anything it reads from the three property
		// fields is the inherited value, not the MyOceanNetCDFToProfile keys set below.
		super(dataSetName, parameters);

		// Surcharge de la config specifique
		THESAURUS_PROPERTY = "MyOceanNetCDFToProfile.thesaurus";
		QUALITY_PROTOCOL_PROPERTY = "MyOceanNetCDFToProfile.qualityProtocol";
		PHENOMENON_AUTHORITY_PROPERTY = "MyOceanNetCDFToProfile.phenomenonAuthority";
	}

	@Override
	public Map<CodeVO.recordMetadata, String> getRecordsMetadataMap() {
		// Built once on the first call and reused afterwards; the check is unsynchronized, so
		// parallel first calls may each build an identical map.
		if (recordMetadataMap == null) {
			// Thirteen distinct keys, each pairing a record metadata kind with an
			// underscore-prefixed name fragment used when files are opened.
			recordMetadataMap = new HashMap<CodeVO.recordMetadata, String>();
			// indicatif qualité
			recordMetadataMap.put(CodeVO.recordMetadata.quality_flag, "_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.uncertainty, "_UNCERTAINTY");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted, "_ADJUSTED");
			// indicatif ajustement
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_quality_flag, "_ADJUSTED_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_data_mode, "_ADJUSTED_DM");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_error, "_ADJUSTED_ERROR");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_error_quality_flag, "_ADJUSTED_ERROR_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_error_data_mode, "_ADJUSTED_ERROR_DM");
			// indicatif mode de production et source
			recordMetadataMap.put(CodeVO.recordMetadata.data_mode, "_DM");
			recordMetadataMap.put(CodeVO.recordMetadata.source, "_SOURCE");
			// indicatif correction
			recordMetadataMap.put(CodeVO.recordMetadata.corrected, "_CORRECTED");
			recordMetadataMap.put(CodeVO.recordMetadata.corrected_quality_flag, "_CORRECTED_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.accuracy, "_ACCURACY");			
		}
		return recordMetadataMap;
	}

	@Override
	public LinkedHashMap<String, String> getParamTypes() {
		// Returns the shared static map itself, not a copy, so changes to it affect the
		// point-series unit too.
		return MyOceanImportIndexFilesManager.paramTypes;
		
	}

	@Override
	protected List<String> getDisseminatedParametersNames(OceanSiteNetCDFUtilities nc) {
		// The file argument is ignored; every file yields the same inherited parameter list.
		return _disseminated_parameters;
	}

	@Override
	protected ImportIndexFilesManager getNewImportIndexFilesManager() {
		// Builds a new MyOcean index manager on every call.
		return new MyOceanImportIndexFilesManager();
	}

	@Override
	protected OceanSiteNetCDFUtilities getOceanNetCDFUtilities(String fileName) throws IOException, NetcdfFileException {
		// Calling getRecordsMetadataMap here ensures the suffix map exists before the utility
		// reads the file; the description string differs from the point-series unit's.
		return new OceanSiteNetCDFUtilities(fileName, "myOcean vertical profile", getRecordsMetadataMap(), _disseminated_qcflag);
	}
	
	@Override
	protected String[] getFeatureMetadata() {
		// Returns the instance field directly, so callers share one array.
		return featureMetadata_2;
	}

	@Override
	public Map<String, String> getDatabaseParameters() {
		// The field is replaced on every call. If the datasource name cannot be read, the error is
		// logged and rethrown as an unchecked exception.
		databaseParameter = new HashMap<String, String>();
		try {
			// The map ends up with exactly this one entry; the value comes from the
			// MyOceanDataBase.datasourceName property via the DataSetManager singleton.
			databaseParameter.put(HSQLDatabaseManager.DATASOURCE_NAME,
					DataSetManager.getInstance().getConfigProperty(
							"MyOceanDataBase.datasourceName"));
		} catch (ManagerException e1) {
			logger.error(e1.getMessage());
			e1.printStackTrace();
			throw new IllegalStateException(
					"datasource name could not be read from the configuration", e1);
		}
		return databaseParameter;
	}
	

}
