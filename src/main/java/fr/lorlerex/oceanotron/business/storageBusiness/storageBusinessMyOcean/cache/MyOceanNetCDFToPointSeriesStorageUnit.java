/*
 * Adapts the generic NetCDF point-series cache manager to MyOcean time-series files by overriding
 * its hooks. The superclass drives loading; these overrides supply the configuration keys, the
 * record-metadata name fragments, the feature metadata names, the index column types and the
 * datasource name. Every opened file goes through getOceanNetCDFUtilities, which passes in the
 * lazily built metadata map and the inherited disseminated QC flag. Only getColumnsToCreate and
 * getZ compute anything: one diffs requested against known parameters, the other reads a feature's
 * depth from the file.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.cache;

import fr.lorlerex.oceanotron.business.storageBusiness.common.HSQLDatabaseManager;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.ImportIndexFilesManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyOceanNetCDFToPointSeriesStorageUnit extends NetCDFToPointSeriesStorageUnitCacheManager {

	private static Log logger = LogFactory.getLog(MyOceanNetCDFToPointSeriesStorageUnit.class);

	/**
	 * Null until the first getRecordsMetadataMap call builds it; reused afterwards.
	 */
	private Map<CodeVO.recordMetadata, String> recordMetadataMap = null;

	public MyOceanNetCDFToPointSeriesStorageUnit(String dataSetName,
			Map<String, String> parameters) {
		// Any read of the three property fields inside the superclass constructor still sees the
		// inherited values, because the assignments below run only after it returns.
		super(dataSetName, parameters);
		// Surcharge de la config specifique
		THESAURUS_PROPERTY = "MyOceanNetCDFToPointSeries.thesaurus";
		QUALITY_PROTOCOL_PROPERTY = "MyOceanNetCDFToPointSeries.qualityProtocol";
		PHENOMENON_AUTHORITY_PROPERTY = "MyOceanNetCDFToPointSeries.phenomenonAuthority";
	}

	@Override
	public Map<CodeVO.recordMetadata, String> getRecordsMetadataMap() {
		// The null check is not synchronized, so concurrent first calls may each build a map and
		// the last assignment wins; the contents are identical either way.
		if (recordMetadataMap == null) {
			// The 13 keys are distinct, so each put adds one entry pairing a metadata kind with
			// its underscore-prefixed name fragment.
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

	/**
	 * Each entry is an enum constant's name(), mixing current and deprecated feature metadata; the
	 * order here is the order getFeatureMetadata hands out, and the array itself is returned, not
	 * a copy.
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

	@Override
	public LinkedHashMap<String, String> getParamTypes() {
		// Returns the shared static map, the same instance the profile unit returns.
		return MyOceanImportIndexFilesManager.paramTypes;
		
	}

	@Override
	protected List<String> getDisseminatedParametersNames(OceanSiteNetCDFUtilities nc) {
		// The nc argument is ignored, so every file yields the same inherited list.
		return _disseminated_parameters;
	}

	@Override
	protected ImportIndexFilesManager getNewImportIndexFilesManager() {
		// A new manager is built on each call.
		return new MyOceanImportIndexFilesManager();
	}

	/**
	 * The argument is the known list and the inherited field is the requested list. Requested
	 * entries absent from the known list are returned in requested order, duplicates kept:
	 * requested [TEMP, PSAL, PSAL] with known [TEMP] gives [PSAL, PSAL]. An empty requested list
	 * gives an empty result without touching the argument.
	 */
	@Override
	protected List<String> getColumnsToCreate(List<String> knownDisseminatedParamNamesAsGF3){
		List<String> colToAdd = new ArrayList<String>();
		// pour les parametres demandes
		for (String currentParam : _disseminatedParamNamesAsGF3) {
			// List.contains is a linear scan, so cost grows with the product of both list sizes.
			if (!knownDisseminatedParamNamesAsGF3.contains(currentParam)) {
				colToAdd.add(currentParam);
			}
		}
		return colToAdd;
	}

	@Override
	protected OceanSiteNetCDFUtilities getOceanNetCDFUtilities(String fileName)	throws IOException, NetcdfFileException {
		// Calling getRecordsMetadataMap here guarantees the map is built before any file is read.
		return new OceanSiteNetCDFUtilities(fileName, "myOcean time-series data", getRecordsMetadataMap(), _disseminated_qcflag);
	}

	@Override
	protected String[] getFeatureMetadata() {
		return featureMetadata_2;
	}
	
	@Override
	public Map<String, String> getDatabaseParameters() {
		// A new map replaces the field on every call. If the property lookup throws, the error is
		// logged and rethrown as an unchecked exception.
		databaseParameter = new HashMap<String, String>();
		try {
			// The resulting map holds this single entry, keyed by
			// HSQLDatabaseManager.DATASOURCE_NAME, with the value read through the DataSetManager
			// singleton.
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
	
	
	/**
	 * Any rank other than 1, including 0 or 3, takes the 2-D branch; the variable is read once per
	 * call just to test its rank.
	 */
	@Override
	protected Double getZ(OceanSiteNetCDFUtilities nc, int featureNumber) {
		// Z is the feature's element of a 1-D DEPTH variable, or of the first time step of a 2-D
		// one. The cast needs the returned value to be a Double or null.
		return (Double) (nc.readVariable(FEATURE_Z_NAME).getRank() == 1 ? nc.getFeatureValueFromNetCDFArray(FEATURE_Z_NAME, featureNumber)
				: nc.get2DArrayValueFromNetCDFArray(FEATURE_Z_NAME, 0, featureNumber));
	}

}
