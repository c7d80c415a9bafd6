package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites.cache;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.ImportIndexFilesManager;

import java.util.LinkedHashMap;

/**
 * Index-file settings for the OceanSITES catalogue: its columns, in file order, with FILE_NAME
 * first (comment lines start with '#') and PARAMETERS holding standard names separated by spaces.
 */
public class OceansitesImportIndexFilesManager extends ImportIndexFilesManager {

	/**
	 * Shared by every OceanSITES unit. Dates and coordinates are held as text, as in the file;
	 * DATE_UPDATE is converted when copied into the temp table.
	 */
	public static LinkedHashMap<String, String> paramTypes = new LinkedHashMap<String, String>() {
		{
			put(CSV_COL_FILE_NAME, "VARCHAR(500)");
			put(CSV_COL_DATE_UPDATE, "VARCHAR(30)");
			put("START_DATE", "VARCHAR(30)");
			put("END_DATE", "VARCHAR(30)");
			put("SOUTHERN_MOST_LATITUDE", "VARCHAR(20)");
			put("NORTHERN_MOST_LATITUDE", "VARCHAR(20)");
			put("WESTERN_MOST_LONGITUDE", "VARCHAR(20)");
			put("EASTERN_MOST_LONGITUDE", "VARCHAR(20)");
			put("MINIMUM_DEPTH", "VARCHAR(20)");
			put("MAXIMUM_DEPTH", "VARCHAR(20)");
			put("UPDATE_INTERVAL", "VARCHAR(30)");
			put("SIZE", "VARCHAR(20)");
			put("GDAC_CREATION_DATE", "VARCHAR(30)");
			put("DATE_MODIFIED", "VARCHAR(30)");
			put(CSV_COL_PARAMETERS, "VARCHAR(" + COL_PARAMETER_LENGTH + ")");
		}
	};

}
