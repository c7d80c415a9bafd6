/*
 * Declares read access to one NetCDF file, including its ucar NetcdfFile, a type variable map,
 * counts, values fetched by name and index, and per-parameter metadata and presence checks.
 * NetCDFFileTypeFactory relies on it to read the type attribute and the STATION_PARAMETERS cells
 * and to check whether the depth variable exists.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public interface NetCDFUtilities {
	
	String getNetCDFFileName();
	
	NetcdfFile getNetCDFFile();
	
	NetCDFFileTypeVariablesMap getNetCDFFileTypeVariablesMap();
	
	int getNumberOfFeatures(String... featureTypes);

	int getNumberOfStations();
	
	int getNumberOfParams();
	
	Object getSingleValueFromNetCDF(String variableName);
	
	/**
	 * The factory passes the profile index as stationIndex and the parameter position as
	 * paramIndex, then calls toString on the result.
	 */
	Object get2DArrayValueFromNetCDFArray(String variableName, int stationIndex, int paramIndex);
	
	Object getFeatureValueFromNetCDFArray(String variableName, int featureIndex);
	
	Attribute readAttribute(String attributeName);
	
	Variable readVariable(String variableName);
	
	String getName(String parameterName);
	
	String getStandardName(String parameterName);
	
	String getLongName(String parameterName);
	
	String getDescription(String parameterName);
	
	String getUnitOfMeasure(String parameterName);
	
	boolean isOnlyDefaultValues(String parameterName);
	
	boolean isParameterInFileAttributes(String parameterName);

	boolean isParameterInFileVariables(String parameterName);
	
	boolean isParameterInFile(String parameterName);

}
