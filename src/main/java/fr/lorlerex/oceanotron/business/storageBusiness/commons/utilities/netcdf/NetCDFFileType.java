/*
 * Describes each supported NetCDF layout as a table that maps a criteria name, such as feature.x,
 * to the NetCDF variable or attribute that holds it, together with a filter flag. The constructor
 * parses the entry strings once per constant, when the enum class is initialised, into three
 * parallel arrays and builds the variables map from them. Every public method then delegates to
 * that map. Layouts built with the OceanSITES flag get the shared global-attribute entries
 * appended after their own.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The NetCDF file formats read by the storage units. Each one holds the fixed map from criteria
 * names to NetCDF variable names, with the filter flag of each; every entry is written
 * "criteriaName netCDFName filter". The OceanSITES layouts (MyOcean and OceanSITES) also map the
 * feature metadata attributes of that layout (OceanSitesLayout.ATTRIBUTES).
 */
public enum NetCDFFileType {

	/**
	 * Argo profiles use CYCLE_NUMBER as the id and PLATFORM_NUMBER as the name, description and
	 * platform. Filter is true only on LONGITUDE, LATITUDE, JULD and PRES.
	 */
	ARGO_PROFILE(false, "feature.id CYCLE_NUMBER false", "feature.name PLATFORM_NUMBER false",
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
	/**
	 * Argo trajectories use PLATFORM_NUMBER as the id. Besides position and time, they carry TEMP
	 * and PSAL records, whose values are the only filtered measures.
	 */
	ARGO_TRAJECTORY(false, "feature.id PLATFORM_NUMBER false", "feature.name PLATFORM_NUMBER false",
			"feature.description PLATFORM_NUMBER false",
			"feature.platform_number PLATFORM_NUMBER false", "feature.record.x.value LONGITUDE true",
			"feature.record.y.value LATITUDE true", "feature.record.t.value JULD true",
			"feature.record.t.quality_flag JULD_QC false", "feature.record.position.quality_flag POSITION_QC false",
			"feature.record.TEMP.value TEMP true", "feature.record.TEMP.quality_flag TEMP_QC false",
			"feature.record.PSAL.value PSAL true", "feature.record.PSAL.quality_flag PSAL_QC false",
			"feature.attribute.data_centre DATA_CENTRE false", "feature.attribute.pi_name PI_NAME false",
			"feature.attribute.date_creation DATE_CREATION false", "feature.attribute.data_type DATA_TYPE false"),
	/**
	 * This type and the ones below declare no feature.id of their own; they get id and
	 * platform_number from the appended list. This one ends up with 6 own entries plus 33 shared
	 * ones, 39 in all.
	 */
	OCEANSITES_POINTSERIES(true, "feature.x LONGITUDE true", "feature.y LATITUDE true", "feature.z DEPTH true",
			"feature.record.t.value TIME true", "feature.record.t.quality_flag TIME_QC false",
			"feature.attribute.z_quality_flag DEPTH_QC false"),
	/**
	 * The MyOcean profile and trajectory read depth from DEPH, while both point-series layouts
	 * read it from DEPTH.
	 */
	MYOCEAN_PROFILE(true, "feature.x LONGITUDE true", "feature.y LATITUDE true", "feature.t TIME true",
			"feature.record.z.value DEPH true", "feature.record.z.quality_flag DEPH_QC false",
			"feature.attribute.z_quality_flag DEPH_QC false"),
	/**
	 * The trajectory puts x, y, t and z all under feature.record, because each one varies along
	 * the track.
	 */
	MYOCEAN_TRAJECTORY(true, "feature.record.x.value LONGITUDE true", "feature.record.y.value LATITUDE true",
			"feature.record.t.value TIME true", "feature.record.t.quality_flag TIME_QC false",
			"feature.record.z.value DEPH true", "feature.record.z.quality_flag DEPH_QC false",
			"feature.record.position.quality_flag POSITION_QC false",
			"feature.attribute.z_quality_flag DEPH_QC false"),
	MYOCEAN_POINTSERIES(true, "feature.x LONGITUDE true", "feature.y LATITUDE true", "feature.z DEPTH true",
			"feature.record.t.value TIME true", "feature.record.t.quality_flag TIME_QC false",
			"feature.attribute.z_quality_flag DEPTH_QC false");

	/**
	 * Shared by every user of the constant, since each enum constant exists only once.
	 */
	private final NetCDFFileTypeVariablesMap variablesMap;

	/**
	 * Each entry must hold exactly three parts separated by single spaces: the key, the NetCDF
	 * name and the filter.
	 */
	private NetCDFFileType(boolean oceanSitesLayout, String... entries) {
		List<String> all = new ArrayList<String>(Arrays.asList(entries));
		if (oceanSitesLayout) {
			// The shared list lives in a nested class because an enum constructor may not read the
			// enum's own non-constant static fields, which are set only after the constants. The
			// nested class's array is ready on first access.
			all.addAll(Arrays.asList(OceanSitesLayout.ATTRIBUTES));
		}
		String[] keys = new String[all.size()];
		String[] names = new String[all.size()];
		Boolean[] filters = new Boolean[all.size()];
		for (int i = 0; i < all.size(); i++) {
			// For example, "feature.x LONGITUDE true" puts feature.x, LONGITUDE and TRUE at the
			// same index of the three arrays.
			String[] entry = all.get(i).split(" ");
			keys[i] = entry[0];
			names[i] = entry[1];
			// Boolean.valueOf treats only "true", in any letter case, as true; any other text
			// gives false.
			filters[i] = Boolean.valueOf(entry[2]);
		}
		variablesMap = new NetCDFFileTypeVariablesMap(keys, names, filters);
	}

	/** Feature id, platform and metadata attributes of the OceanSITES layout (global attributes). */
	private static class OceanSitesLayout {
		/**
		 * All 33 entries are unfiltered metadata read from global attributes such as platform_code
		 * and date_created.
		 */
		static final String[] ATTRIBUTES = { "feature.id id false", "feature.platform_number platform_code false",
				"feature.attribute.position_quality_flag POSITION_QC false",
				"feature.attribute.t_quality_flag TIME_QC false", "feature.attribute.project_name project false",
				"feature.attribute.pi_name pi_name false", "feature.attribute.data_centre data_centre false",
				"feature.attribute.date_creation date_created false", "feature.attribute.date_update date_update false",
				"feature.attribute.wmo_platform_code wmo_platform_code false",
				"feature.attribute.data_type data_type false", "feature.attribute.institution institution false",
				"feature.attribute.site_code site_code false", "feature.attribute.source source false",
				"feature.attribute.history history false", "feature.attribute.data_mode data_mode false",
				"feature.attribute.quality_control_indicator quality_control_indicator false",
				"feature.attribute.quality_index quality_index false", "feature.attribute.references references false",
				"feature.attribute.comment comment false", "feature.attribute.conventions Conventions false",
				"feature.attribute.title title false", "feature.attribute.naming_authority naming_authority false",
				"feature.attribute.cdm_data_type cdm_data_type false", "feature.attribute.area area false",
				"feature.attribute.institution_reference institution_references false",
				"feature.attribute.contact contact false", "feature.attribute.author author false",
				"feature.attribute.data_assembly_center data_assembly_center false",
				"feature.attribute.distribution_statement distribution_statement false",
				"feature.attribute.citation citation false", "feature.attribute.update_interval update_interval false",
				"feature.attribute.qc_manual qc_manual false" };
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

	/**
	 * Returns the result of the map's clone, never the constant's map itself.
	 */
	public NetCDFFileTypeVariablesMap cloneNetCDFFileTypeVariablesMap() {
		return variablesMap.clone();
	}

	/**
	 * The three lists go straight to the shared map's own update method, and its result is
	 * returned.
	 */
	public NetCDFFileTypeVariablesMap updateNetCDFFileTypeVariablesMap(List<String> variableKeys,
			List<String> variableNames, List<Boolean> filterValues) {
		return variablesMap.updateNetCDFFileTypeVariablesMap(variableKeys, variableNames, filterValues);
	}
}
