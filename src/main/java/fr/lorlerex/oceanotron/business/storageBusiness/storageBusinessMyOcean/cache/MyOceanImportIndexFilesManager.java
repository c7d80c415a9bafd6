/*
 * Defines the column layout of the MyOcean index table as an ordered map from column name to SQL
 * column type. Both MyOcean storage units return this map from getParamTypes. The class adds no
 * behaviour to ImportIndexFilesManager beyond this map and its key constants.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.cache;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.ImportIndexFilesManager;

import java.util.LinkedHashMap;

public class MyOceanImportIndexFilesManager extends ImportIndexFilesManager {
	/**
	 * These constants serve only as keys of paramTypes; three columns use literal keys instead.
	 */
	private static final String CSV_COL_ID = "CATALOG_ID";
	private static final String CSV_COL_GEOSPATIAL_LAT_MIN = "GEOSPATIAL_LAT_MIN";
	private static final String CSV_COL_GEOSPATIAL_LAT_MAX = "GEOSPATIAL_LAT_MAX";
	private static final String CSV_COL_GEOSPATIAL_LON_MIN = "GEOSPATIAL_LON_MIN";
	private static final String CSV_COL_GEOSPATIAL_LON_MAX = "GEOSPATIAL_LON_MAX";
	private static final String CSV_COL_TIME_COVERAGE_START = "TIME_COVERAGE_START";
	private static final String CSV_COL_TIME_COVERAGE_END = "TIME_COVERAGE_END";
	private static final String CSV_COL_PROVIDER = "PROVIDER";
	private static final String CSV_COL_DATA_MODE = "DATA_MODE";

	/**
	 * Insertion order is kept, so iteration runs from CATALOG_ID to PARAMETERS as put. The map is
	 * a public, static, mutable instance built once by an anonymous-subclass initializer, and the
	 * storage units return it directly, so a change made through one is seen by all.
	 */
	public static LinkedHashMap<String, String> paramTypes = new LinkedHashMap<String, String>() {
		{
			put(CSV_COL_ID, "VARCHAR(500)");
			put("FILE_NAME", "VARCHAR(500)");
			put(CSV_COL_GEOSPATIAL_LAT_MIN, "VARCHAR(20)");
			put(CSV_COL_GEOSPATIAL_LAT_MAX, "VARCHAR(20)");
			put(CSV_COL_GEOSPATIAL_LON_MIN, "VARCHAR(20)");
			put(CSV_COL_GEOSPATIAL_LON_MAX, "VARCHAR(20)");
			put(CSV_COL_TIME_COVERAGE_START, "VARCHAR(30)");
			put(CSV_COL_TIME_COVERAGE_END, "VARCHAR(30)");
			put(CSV_COL_PROVIDER, "VARCHAR(100)");
			put("DATE_UPDATE", "VARCHAR(30)");
			put(CSV_COL_DATA_MODE, "VARCHAR(20)");
			put("PARAMETERS", "VARCHAR(500)");
		}
	};
	
}
