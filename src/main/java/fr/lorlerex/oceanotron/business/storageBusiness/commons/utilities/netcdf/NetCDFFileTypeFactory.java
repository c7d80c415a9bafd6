/*
 * Works out which known NetCDF layout a file follows and returns the variable map for that layout,
 * taken from the matching NetCDFFileType constant. The type text is read from the "data_type"
 * attribute, or failing that from a DATA_TYPE char variable, or supplied by the caller. It is
 * trimmed and lower-cased, then matched against the public type strings. Argo profile files get
 * extra entries for each parameter listed in STATION_PARAMETERS. myOcean profiles that lack their
 * depth variable have depth names rewritten to PRES. Text with no branch here raises
 * IllegalArgumentException.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf;

import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory de NetCDFFileType.
 * 
 */
public class NetCDFFileTypeFactory {
	private static Log logger = LogFactory.getLog(NetCDFFileTypeFactory.class);
	
	/**
	 * These values are compared case-insensitively after trimming. Only some of them have a branch
	 * in getNetCDFVariableMap: the OceanSITES profile, vertical profile and trajectory strings
	 * fall to the unknown-format exception.
	 */
	public static final String ARGO_PROFILE_STRING = "Argo profile";
	public static final String ARGO_TRAJECTORY_STRING = "Argo trajectory";
	public static final String OCEANSITE_PROFILE_STRING = "OceanSITES profile data";
	public static final String OCEANSITE_BADPROFILE_STRING = "OceanSITES vertical profile";
	public static final String OCEANSITE_TRAJECTORY_STRING = "OceanSITES trajectory data";
	public static final String OCEANSITE_POINTSERIES_STRING = "OceanSITES time-series data";
	public static final String MYOCEAN_PROFILE_STRING = "myOcean vertical profile";
	public static final String MYOCEAN_TRAJECTORY_STRING = "myOcean trajectory data";
	public static final String MYOCEAN_POINTSERIES_STRING = "myOcean time-series data";

	private static final String Z_NAME = "z";
	private static final String PRES_NAME = "PRES";
	/**
	 * A blank STATION_PARAMETERS cell holds this single space, so such cells are skipped.
	 */
	private static final String CHAR_FILL_VALUE = " ";
	private static final String ARGO_PROFILE_PARAMETERS_VARIABLE = "STATION_PARAMETERS";
	private static final String SEPARATOR = ",";
	private static final String VAR_NAME = "VAR_NAME";
	/**
	 * The pressure parameter is left out of the per-parameter entries built for Argo profiles.
	 */
	private static final String ARGO_DEEP_NAME = "PRES";

	/**
	 * The three Argo patterns are expanded together and paired by position, so each must keep five
	 * comma-separated parts in the same order. For a parameter TEMP, the key
	 * "feature.record.TEMP.value" maps to the NetCDF name TEMP with filter true. The key
	 * "feature.record.TEMP.adjusted_error" maps to TEMP_ADJUSTED_ERROR with filter false.
	 */
	private static final String ARGO_PROFILE_STRING_PATTERN = 
		"feature.record." + VAR_NAME + ".value," + 
		"feature.record." + VAR_NAME + ".quality_flag," + 
		"feature.record." + VAR_NAME + ".adjusted," + 
		"feature.record." + VAR_NAME + ".adjusted_quality_flag," +
		"feature.record." + VAR_NAME + ".adjusted_error";
	private static final String ARGO_PROFILE_NETCDF_PATTERN = VAR_NAME + SEPARATOR + 
															  VAR_NAME + "_QC" + SEPARATOR + 
															VAR_NAME + "_ADJUSTED" + SEPARATOR +
															  VAR_NAME + "_ADJUSTED_QC" + SEPARATOR +
															  VAR_NAME + "_ADJUSTED_ERROR";
	private static final String ARGO_PROFILE_FILTER_PATTERN = "true,false,false,false,false";
	/**
	 * Obtention d'un NetCDFFile ? partir d'un fichier NetCDF, ? coup s?r. En
	 * tentant de r?cup?rer une information sur l'attribut "data_type" du
	 * fichier.
	 * 
	 * @param netCDFUtilities
	 * @return le fichier conforme ? ce NetCDF
	 */
	public static NetCDFFileTypeVariablesMap getNCFileFromNetCDFFile(
			NetCDFUtilities netCDFUtilities) {
		// The attribute is tried first. Any exception, for example a missing attribute, falls back
		// to the DATA_TYPE variable.
		String fileFormat = null;
		try {
			fileFormat = netCDFUtilities.readAttribute("data_type")
					.getStringValue();
		} catch (Exception e) {
			// maybe an other way to tell what it is...
			try {
				// The cast succeeds only if the variable is read back as a char array. Anything
				// else throws and ends in the blank format below, which leads to the
				// unknown-format exception.
				fileFormat = new String((char[]) netCDFUtilities
						.getSingleValueFromNetCDF("DATA_TYPE"));
			} catch (Exception ee) {
				fileFormat = "";
			}
		}
		return getNetCDFVariableMap(netCDFUtilities, fileFormat);
	}

	/**
	 * Skips reading the file's type and uses the caller's text. A null dataType fails at trim in
	 * getNetCDFVariableMap.
	 */
	public static NetCDFFileTypeVariablesMap getNCFileFromNetCDFFile(
			NetCDFUtilities netCDFUtilities, String dataType) {
		String fileFormat = dataType;
		return getNetCDFVariableMap(netCDFUtilities, fileFormat);
	}

	/**
	 * @param netCDFUtilities
	 * @param fileFormat
	 * @return le fichier conforme ? ce NetCDF
	 * @throws IllegalArgumentException
	 */
	private static NetCDFFileTypeVariablesMap getNetCDFVariableMap(
			NetCDFUtilities netCDFUtilities, String fileFormat)
			throws IllegalArgumentException {
		// Normalising first lets "  Argo Profile " match ARGO_PROFILE_STRING.
		fileFormat = fileFormat.trim().toLowerCase();
		if (fileFormat.equals(ARGO_PROFILE_STRING.toLowerCase())) {
			fileFormat = "ARGO_PROFILE";
			return getUpdatedVariablesMap(fileFormat, netCDFUtilities);
		} else if (fileFormat.equals(ARGO_TRAJECTORY_STRING.toLowerCase()))
			fileFormat = "ARGO_TRAJECTORY";
		else if (fileFormat.equals(OCEANSITE_POINTSERIES_STRING.toLowerCase()))
			fileFormat = NetCDFFileType.OCEANSITES_POINTSERIES.name();
		else if (fileFormat.equals(MYOCEAN_PROFILE_STRING.toLowerCase())) {
			fileFormat = NetCDFFileType.MYOCEAN_PROFILE.name();
			// Looks up the NetCDF name that this layout gives to the z criterion of a profile
			// feature.
			String depthName = NetCDFFileType.MYOCEAN_PROFILE
					.getNetCDFVariableName(CodeVO.spatioTempCode.z
							.getCriteriaName(FeatureType.PROFILE));
			// if the depth variable is missing, use PRES for depth
			if (!netCDFUtilities.isParameterInFile(depthName)) {
				// Every z-keyed entry has the depth name replaced by PRES as a substring. This
				// also changes suffixed names, such as a QC name built on the depth name.
				return getUpdatedVariablesMap(fileFormat, Z_NAME, depthName,
						PRES_NAME);
			}
		} else if (fileFormat.equals(MYOCEAN_TRAJECTORY_STRING.toLowerCase()))
			fileFormat = NetCDFFileType.MYOCEAN_TRAJECTORY.name();
		else if (fileFormat.equals(MYOCEAN_POINTSERIES_STRING.toLowerCase()))
			fileFormat = NetCDFFileType.MYOCEAN_POINTSERIES.name();
		else
			throw new IllegalArgumentException("NetCDF file format unknown : "
					+ fileFormat);
		// clone, so not write in the enum static HashMap
		return NetCDFFileType.valueOf(fileFormat)
				.cloneNetCDFFileTypeVariablesMap();
	}

	/**
	 * Builds five keys, names and filter flags for each Argo parameter, then hands all three lists
	 * to the ARGO_PROFILE constant for merging.
	 */
	private static NetCDFFileTypeVariablesMap getUpdatedVariablesMap(
			String fileFormat, NetCDFUtilities netCDFUtilities) {
		String oceanicParam = "";
		ArrayList<String> variableKeys = new ArrayList<String>();
		ArrayList<String> variableNames = new ArrayList<String>();
		ArrayList<Boolean> filterValues = new ArrayList<Boolean>();
		ArrayList<String> oceanicParams = new ArrayList<String>();
		
		//get all non-empty and unique oceanic parameters (excluding DEEP one, cf ARGO_DEEP_NAME) in STATION_PARAMETERS
		for (int columnIndex = 0; columnIndex < netCDFUtilities.getNetCDFFile().findDimension("N_PROF").getLength(); columnIndex++) {
			for (int lineIndex = 0; lineIndex < netCDFUtilities.getNumberOfParams(); lineIndex++) {
				oceanicParam = netCDFUtilities.get2DArrayValueFromNetCDFArray(ARGO_PROFILE_PARAMETERS_VARIABLE, columnIndex, lineIndex).toString();
				if (!oceanicParam.equalsIgnoreCase(CHAR_FILL_VALUE)
						&& !oceanicParams.contains(oceanicParam)
						&& !oceanicParam.equalsIgnoreCase(ARGO_DEEP_NAME)) {
					logger.debug("oceanicParams.add(oceanicParam) : "
							+ oceanicParam);
					oceanicParams.add(oceanicParam);
				}
			}
		}	
			
		// With two parameters, each of the three lists ends up with ten elements, which keeps
		// their sizes equal.
		for (String name : oceanicParams) {			
			variableKeys.addAll(Arrays.asList(ARGO_PROFILE_STRING_PATTERN
					.replaceAll(VAR_NAME, name).split(SEPARATOR)));
			variableNames.addAll(Arrays.asList(ARGO_PROFILE_NETCDF_PATTERN
					.replaceAll(VAR_NAME, name).split(SEPARATOR)));
			for (String value : Arrays.asList(ARGO_PROFILE_FILTER_PATTERN.split(SEPARATOR))) {
				filterValues.add(Boolean.valueOf(Boolean.valueOf(value)));
			}		
		}
		return NetCDFFileType.valueOf(fileFormat)
				.updateNetCDFFileTypeVariablesMap(variableKeys, variableNames,
						filterValues);
	}

	/**
	 * replace in Map of currentFormat varFrom by varTo when the short
	 * criteria name of the key is varKey
	 * 
	 * @param fileFormat
	 * @param varKey
	 * @param varFrom
	 * @param varTo
	 * @return the updated copy of the map
	 */
	private static NetCDFFileTypeVariablesMap getUpdatedVariablesMap(
			String fileFormat, String varKey, String varFrom, String varTo) {
		// Only existing entries that are record or feature core attributes, and whose short
		// criteria name equals varKey, are collected. Each keeps its key and filter flag, and its
		// NetCDF name is rewritten. No other entries are passed to the update.
		ArrayList<String> variableKeys = new ArrayList<String>();
		ArrayList<String> variableNames = new ArrayList<String>();
		ArrayList<Boolean> filterValues = new ArrayList<Boolean>();
		// old map
		Set<String> vars = NetCDFFileType.valueOf(fileFormat)
				.getVariableNames();
		String ncVar;
		Boolean isFilter;
		for (String var : vars) {
			if (	(CodeVO.isRecordType(var)
					|| CodeVO.isFeatureCoreAttributeType(var))
					&& CodeVO.getCriteriaShortName(var).equals(varKey)
					) {
					variableKeys.add(var);
					ncVar = NetCDFFileType.valueOf(fileFormat).getNetCDFVariableName(var);
					// String.replace swaps every literal occurrence of varFrom, not just a
					// whole-name match.
					ncVar = ncVar.replace(varFrom, varTo);
					variableNames.add(ncVar);
					isFilter = NetCDFFileType.valueOf(fileFormat).isFilterVariable(var);
					filterValues.add(isFilter);
			}
		}
		// modified map
		return NetCDFFileType.valueOf(fileFormat)
				.updateNetCDFFileTypeVariablesMap(variableKeys, variableNames,
						filterValues);
	}

}
