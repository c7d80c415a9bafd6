package fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the abstraction of a fileType.
 * It contains the Map of variable (extracted from enum,
 * but cloned in the variableMap and filterMap).
 *
 */
public class NetCDFFileTypeVariablesMap {

	//logger
	private Log logger = LogFactory.getLog(NetCDFFileTypeVariablesMap.class);

	//Keys are serverCriteria Index
	private static final String CRITERIA_SEPARATOR = ".";
	private static final String VALUE_FLAG = "value";

	//map serverCriteriaIndex ---> netCDFNames (NOT enum NetCDFFileTypes !)
	private HashMap<String, String> variableMap;

	//map serverCriteriaIndex ---> boolean for applying filter or not
	private HashMap<String, Boolean> filterMap;

	//Constructors

	public NetCDFFileTypeVariablesMap(String[] variableKeys, String[] variableNames, Boolean[] filterValues) {
		// Both maps always receive the same keys, so every variable key has a filter value. Arrays
		// of unequal length throw IllegalArgumentException; a repeated key keeps its last value.
		variableMap = new HashMap<String, String>();
		filterMap = new HashMap<String, Boolean>();
		if ((variableKeys.length == variableNames.length)
				&& (variableKeys.length == filterValues.length))
			for (int i = 0; i < variableKeys.length; i++) {
				variableMap.put(variableKeys[i], variableNames[i]);
				filterMap.put(variableKeys[i], filterValues[i]);
			}
		else
			throw new IllegalArgumentException(
					"les tableaux transmis ne sont pas de la m\u00eame taille");
	}

	/**
	 * Used only by clone, which sets both maps.
	 */
	private NetCDFFileTypeVariablesMap() {
	}

	//methods

	/**
	 * clone this object and its maps
	 */
	@Override
	public NetCDFFileTypeVariablesMap clone() {
		NetCDFFileTypeVariablesMap clone = new NetCDFFileTypeVariablesMap();
		// New maps, so puts on the copy never reach this object; the shared keys and values are
		// immutable strings and Booleans.
		clone.variableMap = new HashMap<String, String>(variableMap);
		clone.filterMap = new HashMap<String, Boolean>(filterMap);
		return clone;
	}

	public NetCDFFileTypeVariablesMap updateNetCDFFileTypeVariablesMap(List<String> variableKeys, List<String> variableNames, List<Boolean> filterValues) {
		// This object is never changed: given keys overwrite or add entries in the copy, all other
		// entries carry over.
		NetCDFFileTypeVariablesMap updatedNetCDFFileTypeVariablesMap = this.clone();
		if ((variableKeys.size() == variableNames.size())
				&& (variableKeys.size() == filterValues.size()))
			for (int i = 0; i < variableKeys.size(); i++) {
				updatedNetCDFFileTypeVariablesMap.variableMap.put(variableKeys.get(i), variableNames.get(i));
				updatedNetCDFFileTypeVariablesMap.filterMap.put(variableKeys.get(i), filterValues.get(i));
			}
		else
			throw new IllegalArgumentException(
					"les tableaux transmis ne sont pas de la m\u00eame taille");
		
		for (String key : updatedNetCDFFileTypeVariablesMap.variableMap.keySet()) {
				logger.debug(key + " - " + updatedNetCDFFileTypeVariablesMap.variableMap.get(key) + " - " + updatedNetCDFFileTypeVariablesMap.filterMap.get(key));
			}
		return updatedNetCDFFileTypeVariablesMap;
	}

	/**
	 * @return all keys of variableMap : serverCriteriaIndexes of all variables
	 *         of this file format
	 */
	public Set<String> getVariableNames() {
		// Live view: removing through it drops the entry from variableMap but not from filterMap.
		return variableMap.keySet();
	}

	public String getNetCDFVariableName(String variableKey) {
		// Null for an unknown key.
		return variableMap.get(variableKey);
	}

	public Collection<String> getNetCDFNames() {
		return variableMap.values();
	}

	/**
	 * Returns filter value (true or false) to know if filtered. By default, if
	 * not contained, consider isFilter = true if it is a value variable
	 * (".value")
	 *
	 * @param variableKey
	 * @return Boolean
	 */
	public Boolean isFilterVariable(String variableKey) {
		// Fallback for keys without a setting: true only when the key ends in ".value", so
		// feature.record.TEMP.quality_flag gives false.
		if (!filterMap.containsKey(variableKey))
			return variableKey.endsWith(CRITERIA_SEPARATOR + VALUE_FLAG);
		else
			return filterMap.get(variableKey);
	}

	/**
	 *
	 * @return all variables which are filter
	 */
	public Set<String> getFilterVariableNames() {
		Set<String> names = new HashSet<String>();
		for (String name : filterMap.keySet())
			if (filterMap.get(name))
				names.add(name);
		return names;
	}

	@Override
	public String toString(){
		// HashMap iteration, so entry order is unspecified.
		String res = "";
		for (String key : variableMap.keySet())
			res += "["+key+":"+variableMap.get(key)+"]";
		return res;
	}
}
