package fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf;

import java.util.List;
import java.util.Set;

/**
 * The NetCDF file formats read by the storage units. Each one holds the fixed map from criteria
 * names to NetCDF variable names, with the filter flag of each; every entry is written
 * "criteriaName netCDFName filter".
 */
public enum NetCDFFileType {

	ARGO_PROFILE("feature.id CYCLE_NUMBER false", "feature.name PLATFORM_NUMBER false",
			"feature.description PLATFORM_NUMBER false", "feature.platform_number PLATFORM_NUMBER false",
			"feature.x LONGITUDE true", "feature.y LATITUDE true", "feature.t JULD true",
			"feature.record.z.value PRES true", "feature.record.z.quality_flag PRES_QC false",
			"feature.record.z.adjusted PRES_ADJUSTED false",
			"feature.record.z.adjusted_quality_flag PRES_ADJUSTED_QC false",
			"feature.record.z.adjusted_error PRES_ADJUSTED_ERROR false",
			"feature.attribute.position_quality_flag POSITION_QC false",
			"feature.attribute.t_quality_flag JULD_QC false", "feature.attribute.cycle_number CYCLE_NUMBER false",
			"feature.attribute.direction DIRECTION false", "feature.attribute.data_centre DATA_CENTRE false",
			"feature.attribute.data_mode DATA_MODE false", "feature.attribute.pi_name PI_NAME false",
			"feature.attribute.project_name PROJECT_NAME false", "feature.attribute.date_creation DATE_CREATION false",
			"feature.attribute.date_update DATE_UPDATE false", "feature.attribute.data_type DATA_TYPE false"),
	ARGO_TRAJECTORY("feature.id PLATFORM_NUMBER false", "feature.name PLATFORM_NUMBER false",
			"feature.description PLATFORM_NUMBER false",
			"feature.platform_number PLATFORM_NUMBER false", "feature.record.x.value LONGITUDE true",
			"feature.record.y.value LATITUDE true", "feature.record.t.value JULD true",
			"feature.record.t.quality_flag JULD_QC false", "feature.record.position.quality_flag POSITION_QC false",
			"feature.record.TEMP.value TEMP true", "feature.record.TEMP.quality_flag TEMP_QC false",
			"feature.record.PSAL.value PSAL true", "feature.record.PSAL.quality_flag PSAL_QC false",
			"feature.attribute.data_centre DATA_CENTRE false", "feature.attribute.pi_name PI_NAME false",
			"feature.attribute.date_creation DATE_CREATION false", "feature.attribute.data_type DATA_TYPE false"),
	OCEANSITES_POINTSERIES(),
	MYOCEAN_PROFILE(),
	MYOCEAN_TRAJECTORY(),
	MYOCEAN_POINTSERIES();

	private final NetCDFFileTypeVariablesMap variablesMap;

	private NetCDFFileType(String... entries) {
		String[] keys = new String[entries.length];
		String[] names = new String[entries.length];
		Boolean[] filters = new Boolean[entries.length];
		for (int i = 0; i < entries.length; i++) {
			String[] entry = entries[i].split(" ");
			keys[i] = entry[0];
			names[i] = entry[1];
			filters[i] = Boolean.valueOf(entry[2]);
		}
		variablesMap = new NetCDFFileTypeVariablesMap(keys, names, filters);
	}

	public Set<String> getVariableNames() {
		return variablesMap.getVariableNames();
	}

	public String getNetCDFVariableName(String variableKey) {
		return variablesMap.getNetCDFVariableName(variableKey);
	}

	public Boolean isFilterVariable(String variableKey) {
		return variablesMap.isFilterVariable(variableKey);
	}

	public NetCDFFileTypeVariablesMap cloneNetCDFFileTypeVariablesMap() {
		return variablesMap.clone();
	}

	public NetCDFFileTypeVariablesMap updateNetCDFFileTypeVariablesMap(List<String> variableKeys,
			List<String> variableNames, List<Boolean> filterValues) {
		return variablesMap.updateNetCDFFileTypeVariablesMap(variableKeys, variableNames, filterValues);
	}
}
