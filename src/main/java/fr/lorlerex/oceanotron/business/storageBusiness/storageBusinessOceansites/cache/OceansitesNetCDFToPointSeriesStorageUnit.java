/*
 * Adapts the generic NetCDF point-series cache manager to OceanSITES time-series files by
 * overriding its hooks. The constructor sets the configuration keys for thesaurus, quality
 * protocol and phenomenon authority. The overrides supply the feature metadata names, the
 * record-metadata strings, the parameter types and index-file importer from
 * OceansitesImportIndexFilesManager, and a NetCDF reader built with those strings. They also
 * supply a datasource name read from DataSetManager. getOceanicRanges reads stored min and max
 * values for each disseminated parameter through one pooled connection and keys the results by
 * standard name.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites.cache;

import fr.lorlerex.oceanotron.business.storageBusiness.common.HSQLDatabaseManager;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.ImportIndexFilesManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.util.CollectionUtil;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * OceansitesNetCDFToPointSeriesStorageUnit
 * cache implementation of NetCDFToPointSeries using index file for OceanSITES managing
 *
 */
public class OceansitesNetCDFToPointSeriesStorageUnit extends NetCDFToPointSeriesStorageUnitCacheManager{

	/** The logger. */
	private static Log logger = LogFactory.getLog(OceansitesNetCDFToPointSeriesStorageUnit.class);
	
	/**
	 * Feature-level metadata names, with current and deprecated enum constants mixed in one list.
	 * getFeatureMetadata returns this array itself, not a copy, so a caller that changes an
	 * element changes it for this instance.
	 */
	protected String[] featureMetadata = {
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
			// deprecated following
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
			CodeVO.featureMetadataDeprecated.qc_manual.name(), };
	
	/**
	 * Stays null until the first call to getRecordsMetadataMap builds it; later calls return the
	 * same map.
	 */
	private Map<CodeVO.recordMetadata, String> recordMetadataMap = null;

	/**
	 * constructor
	 * 
	 * @param dataSetName
	 * @param parameters
	 */
	public OceansitesNetCDFToPointSeriesStorageUnit(String dataSetName,
			Map<String, String> parameters) {
		// The superclass constructor runs before the three assignments below, so any use of these
		// inherited keys inside it sees their earlier values, not the OceanSITES ones.
		super(dataSetName, parameters);
		THESAURUS_PROPERTY = "OceansitesNetCDFToPointSeries.thesaurus";
		QUALITY_PROTOCOL_PROPERTY = "OceansitesNetCDFToPointSeries.qualityProtocol";
		PHENOMENON_AUTHORITY_PROPERTY = "OceansitesNetCDFToPointSeries.phenomenonAuthority";
	}

	
	/**
	 * Pairs each record metadata kind with a string fragment such as "_QC".
	 * getOceanNetCDFUtilities hands the map to the NetCDF reader.
	 */
	@Override
	public Map<CodeVO.recordMetadata, String> getRecordsMetadataMap() {
		// The map is built on the first call, so later calls must not expect a fresh copy; changes
		// a caller makes to it persist.
		if (recordMetadataMap == null){
			recordMetadataMap = new HashMap<CodeVO.recordMetadata, String>();
			recordMetadataMap.put(CodeVO.recordMetadata.quality_flag,"_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.uncertainty,"_UNCERTAINTY");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted,"_ADJUSTED");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_quality_flag,"_ADJUSTED_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_data_mode,"_ADJUSTED_DM");			
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_error,"_ADJUSTED_ERROR");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_error_quality_flag,"_ADJUSTED_ERROR_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.adjusted_error_data_mode,"_ADJUSTED_ERROR_DM");			
			recordMetadataMap.put(CodeVO.recordMetadata.data_mode,"_DM");
			recordMetadataMap.put(CodeVO.recordMetadata.source,"_SOURCE");		
			recordMetadataMap.put(CodeVO.recordMetadata.corrected,"_CORRECTED");
			recordMetadataMap.put(CodeVO.recordMetadata.corrected_quality_flag,"_CORRECTED_QC");
			recordMetadataMap.put(CodeVO.recordMetadata.accuracy,"_ACCURACY");			
		}
		return recordMetadataMap;
	}
	
	/* (non-Javadoc)
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager#getParamTypes()
	 */
	@Override
	public LinkedHashMap<String, String> getParamTypes() {
		// see all the type in OceansitesImportIndexFilesManager
		return OceansitesImportIndexFilesManager.paramTypes;
	}
	
	/* (non-Javadoc)
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager#getDisseminatedParametersNames(fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities)
	 */
	@Override
	protected List<String> getDisseminatedParametersNames(OceanSiteNetCDFUtilities nc) {
		// Delegates to the inherited helper; the index entries and DISSEMINATED_PARAM values
		// handled elsewhere in this class are matched by standard name, not short name.
		return getDisseminatedParametersVariableNamesFromStandardNames(nc);
	}
	
	/* (non-Javadoc)
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager#getPhenosFromIndexFileAsGF3(java.lang.String, fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities)
	 */
	@Override
	protected String getPhenosFromIndexFileAsGF3(String phenosFromIndexFile, OceanSiteNetCDFUtilities nc) {
		// Turns a comma-separated list of standard names into a comma-separated list of short
		// names. Example: for "a,b,c" where a maps to A, c maps to C and b has no match, the
		// result is "A,C". A separator is placed only between matched entries.
		String phenosShortFromIndexFile = new String();
		//index has to be built with "csv"
		String separator = ",";
		// evaluates the common params between Index an params
		String[] phenosArray = phenosFromIndexFile.split(separator);
		// Entries are not trimmed, so in "a, b" the second entry is looked up as " b", with its
		// leading space.
		for (int i=0 ; i<phenosArray.length ; i++) {
			
			// now, phenosFromIndexFile is expressed with
			// the standard name.
			// we have to get the short name with nc parameter.
			String paramGF3 = nc.getParameterNameFromStandardName(phenosArray[i]);
			// A null lookup means the file has no parameter for this standard name; the entry is
			// dropped and the output gets no separator for it.
			if (paramGF3 != null) {
				//this is not the first, add the separator
				if (phenosShortFromIndexFile.length() > 0) {
					phenosShortFromIndexFile = phenosShortFromIndexFile + separator;
				}
				phenosShortFromIndexFile = phenosShortFromIndexFile + nc.getParameterNameFromStandardName(phenosArray[i]);
			}
			else {
				// Unmatched entries are reported only at debug level; nothing is thrown.
				if(logger.isDebugEnabled()) {
					logger.debug("parameter " + phenosArray[i] + "not found in " + nc.getNetCDFFileName());
				}	
			}
		}
		
		// The result is an empty string when no entry matched.
		return phenosShortFromIndexFile; 
	}
	
	/* (non-Javadoc)
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager#getNewImportIndexFilesManager()
	 */
	@Override
	protected ImportIndexFilesManager getNewImportIndexFilesManager() {
		// A new importer is created on every call; no instance is kept in this class.
		return new OceansitesImportIndexFilesManager();
	}
	
	/* (non-Javadoc)
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager#getOceanNetCDFUtilities(java.lang.String)
	 */
	@Override
	protected OceanSiteNetCDFUtilities getOceanNetCDFUtilities(String fileName) throws IOException, NetcdfFileException {
		// Calling getRecordsMetadataMap here rather than reading the field makes sure the lazily
		// built map exists before the reader gets it; the inherited _disseminated_qcflag is passed
		// along unchanged.
		return new OceanSiteNetCDFUtilities(fileName, "OceanSITES time-series data", getRecordsMetadataMap(), _disseminated_qcflag);
	}
	
	@Override
	protected String[] getFeatureMetadata() {
		return featureMetadata;
	}


	/* (non-Javadoc)
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager#getDatabaseParameters()
	 */
	@Override
	public Map<String, String> getDatabaseParameters() {
		// A new map replaces databaseParameter on every call. If the datasource name cannot be
		// read, the error is logged and rethrown as an unchecked exception.
		databaseParameter = new HashMap<String, String>();
        // Only ManagerException is caught; the map holds a single entry when the lookup succeeds.
        try {
			databaseParameter.put(HSQLDatabaseManager.DATASOURCE_NAME,
					DataSetManager
							.getInstance()
							.getConfigProperty(
									"OceansitesDataBase.datasourceName"));
		} catch (ManagerException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			// The cause is kept on the unchecked exception, so callers need no checked-exception
			// handling.
			throw new IllegalStateException(
					"datasource name could not be read from the configuration", e);
		}
        return databaseParameter;
	}
	
	/* (non-Javadoc)
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager#getOceanicRanges()
	 */
	@Override
	protected Map<String, ParameterRangeVO> getOceanicRanges() {
		// Declared outside the loop and reassigned for each matched parameter; a value never
		// carries over because both are reset before use.
		Object min = null;
		Object max = null;
		
		// we get a connexion to do not rechoose it a lot of time during
		// the request.
		Connection connexion = dbm.getPoolConnexion();
		// A LinkedHashMap keeps entries in DISSEMINATED_PARAM order, so callers iterating ranges
		// see the configured order.
		Map<String, ParameterRangeVO> oceanicRanges = new LinkedHashMap<String, ParameterRangeVO>();
		// The finally block returns the pooled connection even if a select throws; if
		// getPoolConnexion itself throws, the try is never entered.
		try {
			// step 1 : build a name couple paramShortNames to ParamFullNames
			// -----
			
			Map<String,Phenomenon> phenomenonsMap = dataSetMetadata.getPhenomenonsAsMap();
			// Whitespace around each comma is dropped, so "TEMP , PSAL" gives TEMP and PSAL.
			List<String> paramNames = CollectionUtil.stringToList(getParameter("DISSEMINATED_PARAM"),"\\s*,\\s*");

			// step 2 : get min and max for all disseminatedParameters (expressed in standard name)		
			// -----
			for (String paramName : paramNames) {
				// get the phenomenon associated to this disseminatedParam
				for (Phenomenon pheno : phenomenonsMap.values()) {
					// The first phenomenon whose standard name equals the parameter wins, because
					// of the break. A parameter with no matching phenomenon gets no entry in the
					// result.
					if (paramName.equals(pheno.getStandardName())) {
						// The name passed is the short name with MIN or MAX appended, e.g. short
						// name TEMP gives TEMPMIN and TEMPMAX. The same connection is reused for
						// every query.
						min = dbm.selectMin(dataSetName, pheno.getShortName()+"MIN", connexion);
						max = dbm.selectMax(dataSetName, pheno.getShortName()+"MAX", connexion);

						// A null result from the database is replaced by NUMERIC_FILL_VALUE, so no
						// ParameterRangeVO is built with a null bound.
						min = (min == null) ? NUMERIC_FILL_VALUE : min;
						max = (max == null) ? NUMERIC_FILL_VALUE : max;

						// The key is the standard name, not the DISSEMINATED_PARAM string. With
						// the equals test above the two are the same text.
						oceanicRanges.put(pheno.getStandardName(), new ParameterRangeVO(min, max));
						break;
					}
				}
				
			}
		} finally {
			// Guards against the pool handing back null, so close is only called on a real
			// connection.
			if (connexion != null) {
				dbm.close(connexion);
			}
		}
		return oceanicRanges;
	}
	
	/* (non-Javadoc)
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.NetCDFToPointSeriesStorageUnitCacheManager#getZ(fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities, int)
	 */
	@Override
	protected Double getZ(OceanSiteNetCDFUtilities nc, int featureNumber){		
		// The cast throws ClassCastException if the reader returns a value of another type for
		// FEATURE_Z_NAME. A null value passes through as null.
		return (Double)nc.getFeatureValueFromNetCDFArray(FEATURE_Z_NAME, featureNumber);
	}
	

}
