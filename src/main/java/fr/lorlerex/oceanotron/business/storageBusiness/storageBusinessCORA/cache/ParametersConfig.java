/*
 * Builds, once at construction, a Parameter for each of the five short names DEPH, PRES, TEMP,
 * PSAL and JULD, from properties read through DataSetManager under keys of the form
 * CORAToProfile.phenomenon.<shortName>.<attribute>. Each Parameter combines a Phenomenon (short
 * name, standard name, description, authority), a unit and a value range. Parameters are stored by
 * standard name, and a short-name map lets callers reach the same object through either name. A
 * missing standard name, description, authority or unit aborts construction with ManagerException,
 * while a missing or unparsable min or max falls back to a NaN/NaN range.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache;

import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds phenomenon metadata, unit and valid range for DEPH, PRES, TEMP, PSAL and JULD (time). Entries are keyed
 * by standard name and can also be looked up by short name.
 */
public class ParametersConfig {

	protected static Log logger = LogFactory
			.getLog(ParametersConfig.class);

	public static final String PSAL_DATANAME = "PSAL";
	public static final String TEMP_DATANAME = "TEMP";
	public static final String PRES_DATANAME = "PRES";
	public static final String DEPH_DATANAME = "DEPH";
	public static final String JULD_DATANAME = "JULD";

	private static String ATTR_STANDARD_NAME = "standardName";
	private static String ATTR_DESCRIPTION = "description";
	private static String ATTR_AUTHORITY = "authority";
	private static String ATTR_UNIT = "unit";
	
	private static String PHENO_MIN = "min";
	private static String PHENO_MAX = "max";
	
	private Map<String, Parameter> parameters = new HashMap<String, Parameter>();
	private Map<String, String> mapByStandardNames = new HashMap<String, String>();
	private Map<String, String> mapByShortNames = new HashMap<String, String>();;
	
	/**
	 * Any ManagerException from one initParameter call aborts the whole constructor, so no
	 * partially filled instance escapes.
	 */
	public ParametersConfig() throws ManagerException {
		
			initParameter(DEPH_DATANAME);
			initParameter(PRES_DATANAME);
			initParameter(TEMP_DATANAME);
			initParameter(PSAL_DATANAME);
			initParameter(JULD_DATANAME);

	}
	
	public String getStandardName(String shortname) {
		return mapByShortNames.get(shortname);
	}
	
	public Parameter getParameterFromSandardName(String standardName) {
		return parameters.get(standardName);
	}
	
	/**
	 * Chains two lookups: the short name is first translated to its standard name, which is then
	 * the key into parameters.
	 */
	public Parameter getParameterFromShortName(String shortName) {
		return parameters.get(mapByShortNames.get(shortName));
	}
	
	private void initParameter(String shortName) throws ManagerException {

		String stdName = getConfigValue(shortName, ATTR_STANDARD_NAME);

		Parameter p = new Parameter();

		Phenomenon pheno = new Phenomenon();
		pheno.setShortName(shortName);
		pheno.setStandardName(stdName);
		pheno.setDescription(getConfigValue(shortName, ATTR_DESCRIPTION));
		pheno.setAuthority(getConfigValue(shortName, ATTR_AUTHORITY));

		p.setUnit(getConfigValue(shortName, ATTR_UNIT));

		p.setPhenomenon(pheno);

		// The catch takes any Exception, so a missing bound (ManagerException, already logged as
		// an error by getConfigValue) and a non-numeric bound (NumberFormatException) both end in
		// the NaN range. Both bounds must succeed; a valid min is discarded if max fails.
		try {

			Double min = Double.valueOf(getConfigValue(shortName, PHENO_MIN));
			Double max = Double.valueOf(getConfigValue(shortName, PHENO_MAX));
			p.setRange(new ParameterRangeVO(min, max));
			
		} catch (Exception ex) {
			
			logger.debug("no range found in configuration for parameter " + shortName + " range is set to NaN/NaN");
			p.setRange(new ParameterRangeVO(Double.NaN, Double.NaN));
		}
		
		// The same standard name is the key in all three maps, so the two name maps stay in step
		// with parameters.
		parameters.put(pheno.getStandardName(), p);
		mapByStandardNames.put(stdName, shortName);
		mapByShortNames.put(shortName, stdName);
		
	}

	/**
	 * Reads one attribute, for example shortName TEMP and attribute unit give the key
	 * CORAToProfile.phenomenon.TEMP.unit. Failures are logged and then rethrown unchanged.
	 */
	private String getConfigValue(String shortName, String attribute) throws ManagerException {

		try {

			return DataSetManager.getInstance().getConfigProperty(
					"CORAToProfile.phenomenon." + shortName + "."
							+ attribute);

		} catch (ManagerException e) {

			logger.error("unable to find " + attribute
					+ " configuration value for " + shortName
					+ " parameter in " + "oceanotron-configuration.xml file");

			throw e;

		}
	}



}
