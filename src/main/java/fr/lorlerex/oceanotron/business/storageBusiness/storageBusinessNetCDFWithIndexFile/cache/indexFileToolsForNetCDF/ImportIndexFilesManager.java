/*
 * Loads a CSV index file into an HSQLDB text table through HSQLDatabaseManager, copies its rows
 * into a typed temporary table (with rewritten file paths and parsed timestamps), and then
 * compares that temporary table with a per-dataset feature table. init must run first, because it
 * derives the temp table name and the filter regex. A refresh runs importIndexInDatabase, then
 * clean (which drops feature rows whose files vanished or have newer index dates), then
 * getIndexesToBeCreatedFromTable to list the rows still to be indexed. The file and parameter
 * filters are shared by these steps through addFilters.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF;

import fr.lorlerex.oceanotron.business.storageBusiness.common.HSQLDatabaseManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;

import java.io.File;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ImportIndexFilesManager {
	
	
	/**
	 * Column names of the temp table built by createTableFromIndex. addFilters uses them in
	 * FILTER_TYPE_IN mode.
	 */
	public static final String CSV_COL_FILE_NAME = "FILE_NAME";
	public static final String CSV_COL_DATE_UPDATE = "DATE_UPDATE";
	public static final String CSV_COL_PARAMETERS = "PARAMETERS"; 
	
	
	
	protected static final String FEATURE_TABLE_COL_FILENAME = FeatureIndexEntity.fileName_columnName;
	protected static final String FEATURE_TABLE_COL_PARAMETERS = FeatureIndexEntity.phenomenons_columnName;
	protected static final String FEATURE_TABLE_COL_DATE_UPDATE = FeatureIndexEntity.fileUpTime_columnName;
	
	
	/**
	 * Selects, in addFilters, which table's columns are tested and whether the tests are negated.
	 */
	protected static final String FILTER_TYPE_IN = "FILTER_TYPE_IN";
	protected static final String FILTER_TYPE_NOT_IN = "FILTER_TYPE_NOT_IN";
	
	/**
	 * Width of the temp table's PARAMETERS column, which holds the whole parameter list of one
	 * file.
	 */
	protected static final int COL_PARAMETER_LENGTH = 1500; 
	
	protected  File myIndexFile ;
	
	protected HSQLDatabaseManager dbm;
	
	protected static Log logger = LogFactory.getLog(ImportIndexFilesManager.class);
	
	protected String  myIndexTableName ;
	
	protected String  myIndexTableTempName ;
	
	/**
	 * Regex derived from myFileFilter in init. It is unanchored on each side unless the filter
	 * itself starts with ^ or ends with $.
	 */
	protected String filterFileNames ;
	protected String[] filterlistParameters ;
	protected String myFileFilter;
	
	protected String myParamFilter;
	
	protected String myFTPFolder;
	
	protected String myRootFolder;
	
	protected String myDatasetName;
	
	/**
	 * Ordered column name to SQL type map for the text table. Order matters: it fixes the column
	 * order of the CSV mapping, and its first key is the column checked for comment lines.
	 */
	public  LinkedHashMap<String, String> paramTypes = new LinkedHashMap<String, String>();
	
	protected DataSetFeatureCollectionMetadataVO dataSetFeatureCollectionMetadataVO;

	public ImportIndexFilesManager() {
		
	}
	
	public ImportIndexFilesManager(String dataSetName,  String indexFileName,
			String indexTableName,String fileFilter, String paramFilter, HSQLDatabaseManager dbm, 
			String ftpFolder, String rootFolder, 
			LinkedHashMap<String, String> paramTypes, DataSetFeatureCollectionMetadataVO dataSetFeatureCollectionMetadataVO) {
		init (dataSetName,  indexFileName, indexTableName,fileFilter, paramFilter, dbm, 
				ftpFolder, rootFolder, paramTypes, dataSetFeatureCollectionMetadataVO);
		
	}

	/**
	 * Example for filterFileNames: abc becomes .*abc.*, ^abc becomes ^abc.*, and ^abc$ is kept as
	 * is. An empty paramFilter splits to one empty string, but addFilters only reads the list when
	 * myParamFilter is non-empty.
	 */
	public void init(String dataSetName,  String indexFileName,
			String indexTableName,String fileFilter, String paramFilter,  HSQLDatabaseManager dbm , 
			String ftpFolder, String rootFolder,
			LinkedHashMap<String, String> paramTypes, DataSetFeatureCollectionMetadataVO dataSetFeatureCollectionMetadataVO) {
		
		this.paramTypes = paramTypes;
		
		myDatasetName = dataSetName;
		
		myIndexFile = new File(indexFileName);
		
		myIndexTableName = indexTableName;

		myIndexTableTempName =  getTmpIndexTableName(myIndexTableName);

		this.dbm = dbm;

		myFileFilter = fileFilter;
		
		myParamFilter = paramFilter;
		
		myFTPFolder = ftpFolder;
		
		myRootFolder = rootFolder;
		
		this.dataSetFeatureCollectionMetadataVO = dataSetFeatureCollectionMetadataVO;

		filterFileNames = new String(fileFilter);
		if (!filterFileNames.startsWith("^")) {
			filterFileNames = ".*" + filterFileNames;
		}
		if (!filterFileNames.endsWith("$")) {
			filterFileNames += ".*";
		}
		filterlistParameters = paramFilter.split(",");
	}
	
	/**
	 * Example: table idx gives idx_temp.
	 */
	public static String getTmpIndexTableName(String tableName) {
		return tableName+"_temp";
	}
	
	
	/** Imports the original index into the database and creates the temp table
	 * @param connexion */
	public void importIndexInDatabase(Connection connexion) {

		if (dbm.exists(myIndexTableName, connexion)) {
			dbm.dropTable(myIndexTableName, connexion);
		}
		if (dbm.exists(myIndexTableTempName, connexion)) {
			dbm.dropTable(myIndexTableTempName, connexion);
		}
		

		if (!dbm.exists(myIndexTableName, connexion)) {
		createTextTableFromIndex(connexion);
		}
		if (!dbm.exists(myIndexTableTempName, connexion)) {
		createTableFromIndex(myIndexTableName, connexion);
		}
	}
	
	
	/**
	 * Builds CREATE TEXT TABLE "name"(col type,col type,...) from paramTypes, marks the table
	 * read-only, and binds it to the CSV file as its source only when that file exists. The return
	 * value is the result of the last statement run.
	 */
	protected int createTextTableFromIndex(Connection connexion) {
		int resu = -1;
		StringBuffer sql = new StringBuffer();
		LinkedHashMap<String, String> columns = paramTypes;
		sql = new StringBuffer();
		sql.append("CREATE TEXT TABLE \"");
        sql.append(myIndexTableName);
        sql.append("\"(");
        for (String name : columns.keySet()) {
            sql.append(name);
            sql.append(" ");
            sql.append(columns.get(name));
            sql.append(',');
        }
        sql.deleteCharAt(sql.length()-1);  //remove last comma 
        sql.append(")");
		resu = dbm.executeUpdate(sql.toString(), connexion) ; 
		if (logger.isDebugEnabled()) {
			logger.debug("Creating table "+myIndexTableName+" result: "+resu);
		}
		
		sql = new StringBuffer();
		sql.append("SET TABLE ");
        sql.append("\""+myIndexTableName+"\"");
        sql.append(" READ ONLY");
  		resu = dbm.executeUpdate(sql.toString(), connexion) ; 
  		
  		// the index file is bound as the table source only if it exists
  		File index = new File(myIndexFile.getAbsolutePath());
  		
  		if (index.exists()) {
  		String currentPath = new File("").getAbsolutePath();
  		currentPath = currentPath.substring(1);    // remove starting /
  				
		sql = new StringBuffer();
        sql.append("SET TABLE \"");
        sql.append(myIndexTableName);
        sql.append("\" SOURCE \"");
        sql.append(myIndexFile.getAbsolutePath());
        sql.append("\" ");
		resu = dbm.executeUpdate(sql.toString(), connexion) ; 
		if (logger.isDebugEnabled()) {
			logger.debug("Set table "+myIndexTableName+" to csv File "+myIndexFile.getName()+ " result: "+resu);
		}
  		}
  	else {
  		logger.info("index file "+myIndexFile.getAbsolutePath()+ "does not exist");
  	}
  	return resu;
	}

	/**
	 * Recreates the temp table with three typed columns, fills it from indexTableName, and adds
	 * one index per column. The result of the INSERT is returned.
	 */
	protected int createTableFromIndex(String indexTableName, Connection connexion) {
		int resu = -1;
		StringBuffer sql = new StringBuffer();
		
		
		if (dbm.exists(myIndexTableTempName, connexion)) {
			sql = new StringBuffer();
			sql.append("DROP TABLE \"");
			sql.append(myIndexTableTempName+"\"");
			resu = dbm.executeUpdate(sql.toString(),connexion);
		}
		
		sql = new StringBuffer();
		sql.append("CREATE TABLE \"");
        sql.append(myIndexTableTempName);
		sql.append("\"("+CSV_COL_FILE_NAME+" VARCHAR(500), "+CSV_COL_DATE_UPDATE+" TIMESTAMP, "+CSV_COL_PARAMETERS+" VARCHAR("+COL_PARAMETER_LENGTH+")");
		sql.append(")");
		resu = dbm.executeUpdate(sql.toString(), connexion);
		
		sql = new StringBuffer();
		sql.append("INSERT INTO \"" + myIndexTableTempName + "\" (" + CSV_COL_FILE_NAME + ", " + CSV_COL_DATE_UPDATE + ", "
				+ CSV_COL_PARAMETERS + ") SELECT ");
		// With an FTP folder set, that prefix is replaced in each path, for example /ftp/a.nc with
		// root /data/ becomes /data/a.nc. Otherwise the root is prepended and a slash is added if
		// missing, so root /data and a.nc give /data/a.nc.
		if (!"".equals(myFTPFolder)) {
			sql.append(" REPLACE(" + CSV_COL_FILE_NAME + ",'" + myFTPFolder + "', '" + myRootFolder + "')");
		} else {
			String correctRootFolder;
			if (myRootFolder.isEmpty()) {
				correctRootFolder = myRootFolder;
			} else {
				correctRootFolder = (myRootFolder.charAt(myRootFolder.length() - 1) == '/') ? myRootFolder : myRootFolder + "/";
			}
			sql.append(" CONCAT('" + correctRootFolder + "', " + CSV_COL_FILE_NAME + ")");
		}
		sql.append(", ISO8601TOTIMESTAMP(" + CSV_COL_DATE_UPDATE + "), " + CSV_COL_PARAMETERS);
		sql.append(" from \"" + indexTableName + "\"");
		// Rows whose first CSV column starts with # are header or comment lines and are skipped.
		// An empty paramTypes would fail here, because there is no first key.
		String firstColumn = (String) paramTypes.keySet().toArray()[0];
		sql.append(" WHERE " + firstColumn + " not like '#%'");

		resu = dbm.executeUpdate(sql.toString(), connexion) ;
		
		sql = new StringBuffer();
		sql.append("create  index ");
		sql.append(myIndexTableTempName+CSV_COL_FILE_NAME);
		sql.append(" on ");
		sql.append("\""+myIndexTableTempName+"\"");
		sql.append("("+CSV_COL_FILE_NAME+")");
		dbm.execute(sql.toString(), connexion) ;
		
		sql = new StringBuffer();
		sql.append("create  index ");
		sql.append(myIndexTableTempName+CSV_COL_DATE_UPDATE);
		sql.append(" on ");
		sql.append("\""+myIndexTableTempName+"\"");
		sql.append("("+CSV_COL_DATE_UPDATE+")");
		dbm.execute(sql.toString(), connexion) ;

		sql = new StringBuffer();
		sql.append("create  index ");
		sql.append(myIndexTableTempName+CSV_COL_PARAMETERS);
		sql.append(" on ");
		sql.append("\""+myIndexTableTempName+"\"");
		sql.append("("+CSV_COL_PARAMETERS+")");
		dbm.execute(sql.toString(), connexion) ;
		
		return resu;
	}

	
	/**
	 * Acts only when the dataset feature table exists. Rows for vanished files are deleted before
	 * rows with outdated update dates.
	 */
	public void clean(String dataSetColumnName_filename, String dataSetColumnName_update,
			DataSetFeatureCollectionMetadataVO dataSetFeatureCollectionMetadataVO, Connection connexion) {

		if (dbm.exists(myDatasetName, connexion)) {

			cleanFilesNotFound(connexion);

			cleanBaseIndexesWhereObsolete(dataSetColumnName_filename, dataSetColumnName_update, connexion);

		}
	
		
	}
	
	/**
	 * Delete from database records whose file is no longer listed in the
	 * temp index table
	 * 
	 * @param connexion
	 */
	private void cleanFilesNotFound(Connection connexion) {

		// delete files not anymore found (not in newer temp file)
		StringBuffer whereClause = new StringBuffer(FEATURE_TABLE_COL_FILENAME);
		whereClause.append(" NOT IN ( ");
		StringBuffer sub = new StringBuffer();
		// The subquery keeps only temp rows that pass the IN filters, so a file that is still
		// listed but no longer matches the filters is also deleted from the feature table.
		if (!myFileFilter.contentEquals("")||(!myParamFilter.contentEquals(""))) {
			sub.append(" WHERE ");
			sub = addFilters(sub, FILTER_TYPE_IN);
		}
		whereClause.append(
				" SELECT " + CSV_COL_FILE_NAME + " from \"" + myIndexTableTempName + "\" " + sub + ")");
		dbm.delete(myDatasetName, whereClause.toString(), connexion);

	}
	
	
	/**
	 * Get list of everything to be created in index (file not in the index
	 * database)
	 * 
	 * @param connexion
	 * @return list of tuples to be created in index database
	 */
	public List<Map<String, Object>> getIndexesToBeCreatedFromTable(Connection connexion) {

		// Returns filtered temp rows that are not yet in the feature table. If there is no feature
		// table, it returns all filtered temp rows; if the temp table is missing too, it returns
		// null.
		List<Map<String, Object>> listUpdates = null;
		StringBuffer sql = new StringBuffer();
		
		if (dbm.exists(myDatasetName, connexion)) {
			
		
		sql.append("SELECT  \"" + myIndexTableTempName + "\".* from ");
		sql.append("\"" + myIndexTableTempName + "\"");
		// The trailing AND (or a bare WHERE when there are no filters) lets the NOT IN clause
		// below attach in both cases.
		if (!myFileFilter.contentEquals("")||(!myParamFilter.contentEquals(""))) {
			sql.append(" WHERE ");
		    sql = addFilters(sql, FILTER_TYPE_IN);
		    sql.append(" AND ");
		} else {
			sql.append(" WHERE ");
		}
		sql.append("\"" + myIndexTableTempName + "\"."+CSV_COL_FILE_NAME);
		sql.append(" not in (");
		sql.append(" select "+FEATURE_TABLE_COL_FILENAME+" from \"" + myDatasetName + "\"");
		sql.append(")");
		listUpdates = dbm.executeQuery(sql.toString(), connexion);
		}
		else if (dbm.exists(myIndexTableTempName, connexion)) {
			
			sql.append("SELECT * FROM \"" + myIndexTableTempName + "\" ");
			if (!myFileFilter.contentEquals("")||(!myParamFilter.contentEquals(""))) {
				sql.append(" WHERE ");
			    sql = addFilters(sql, FILTER_TYPE_IN);
			}
			listUpdates = dbm.executeQuery(sql.toString(), connexion);
			
		}
		return listUpdates;
	}
	
	/**
	 * Appends a filter clause and returns the same buffer. The caller must have added WHERE, and
	 * at least one filter must be non-empty. For fileFilter abc and paramFilter TEMP,PSAL in IN
	 * mode it gives ( REGEXP_MATCHES ( FILE_NAME , '.*abc.*')) AND ( PARAMETERS like '%TEMP%'  OR
	 * PARAMETERS like '%PSAL%' ). NOT_IN mode uses the feature table columns, negates each test
	 * and joins the parameter tests with AND.
	 */
	protected StringBuffer addFilters(StringBuffer sql, String filterType) {
		String fileName_col_name;
		String params_col_name;
		String operator;
		
		if (filterType.equals(FILTER_TYPE_NOT_IN)) {
			fileName_col_name = FEATURE_TABLE_COL_FILENAME;
			params_col_name = FEATURE_TABLE_COL_PARAMETERS;
			operator = " AND ";
		}
		else {
			fileName_col_name = CSV_COL_FILE_NAME;
			params_col_name = CSV_COL_PARAMETERS;
			operator = " OR ";
		}
		if (!myFileFilter.contentEquals("")) {
			sql.append("(");
			if (filterType.equals(FILTER_TYPE_NOT_IN)) {
				sql.append(" not ");	
			}
			sql.append(" REGEXP_MATCHES ( "+ fileName_col_name  +" , '" + filterFileNames + "')");
			sql.append(") ");
			if (!myParamFilter.contentEquals("")) {
				sql.append("AND");
			}	
		}
		
		
		if (!myParamFilter.contentEquals("")) {
			sql.append(" (");

			for (int i = 0; i < filterlistParameters.length; i++) {
        
				sql.append(" "+params_col_name);
				if (filterType.equals(FILTER_TYPE_NOT_IN)) {
					sql.append(" not ");	
				}
				// LIKE with % on both sides is a substring test, so TEMP also matches any longer
				// parameter name that contains it.
				sql.append(" like '%" + filterlistParameters[i] + "%' ");
                if (i < filterlistParameters.length-1) {
                	sql.append(operator);
                }
			}
			if (filterlistParameters.length>0) {
				sql.append(")");
			}
			
		}
		return sql;
	}

	/**
	 * Remove every index update from database where new file exists
	 * 
	 * @param dataSetColumnName_filename
	 * @param dataSetColumnName_update
	 * @param connexion
	 */
	private void cleanBaseIndexesWhereObsolete(String dataSetColumnName_filename, String dataSetColumnName_update,
			Connection connexion) {

		if (dbm.exists(myDatasetName, connexion)) {

			/*
			 * Clean base where obsolete for indexes where new index for a file
			 * exists
			 */

			// get ids where index upate date is obsolete (dataset update date >
			// index update date)
		
			StringBuffer whereClause = new StringBuffer();
			whereClause.append(" \"" + myDatasetName + "\"." + FEATURE_TABLE_COL_FILENAME + " IN ");

			whereClause.append(" (SELECT " + "\"" + myDatasetName + "\"." + FEATURE_TABLE_COL_FILENAME);
			whereClause.append(" from \"" + myIndexTableTempName + "\",");
			whereClause.append("\"" + myDatasetName + "\"");

			whereClause.append(" where ");
			whereClause.append("\"" + myIndexTableTempName + "\"." + CSV_COL_FILE_NAME);
			whereClause.append("=");
			whereClause.append("\"" + myDatasetName + "\"." + FEATURE_TABLE_COL_FILENAME);

			whereClause.append(" AND ");

			whereClause.append( 
		            "\"" + myIndexTableTempName + "\"." + CSV_COL_DATE_UPDATE);
			whereClause.append(">");
			whereClause.append(
		             "\"" + myDatasetName + "\"." + FEATURE_TABLE_COL_DATE_UPDATE);

			whereClause.append(")");

			dbm.delete(myDatasetName, whereClause.toString(), connexion);

			
		}

	}
	
	
	/**
	 * Example: my-data gives my_data. The result is used to build index names by concatenation.
	 */
	public String getIndexPrefix(String datasetName ) {
		String indexPrefix = datasetName;
		indexPrefix = indexPrefix.replaceAll("-", "_");
		return indexPrefix;
	}
	
	/**
	 * Creates the feature table from the entity's type map, then adds one index for each of the
	 * file name, update date and parameters columns. Each index is named with the prefix from
	 * getIndexPrefix followed by the column name.
	 */
	public void createFeatureTable(FeatureIndexEntity featureIndex, String datasetName) {
		Connection connexion = dbm.getIndexationConnection() ;
		dbm.createTable(datasetName, featureIndex.getTypeMap(), dbm.getIndexationConnection());
		String indexPrefix = getIndexPrefix(datasetName);
		
	    StringBuffer sql = new StringBuffer();
	    sql.append("create  index ");
	    sql.append(indexPrefix+FEATURE_TABLE_COL_FILENAME);
	    sql.append(" on ");
	    sql.append("\""+datasetName+"\"");
	    sql.append("("+FEATURE_TABLE_COL_FILENAME+")");
	    dbm.execute(sql.toString(), connexion) ;

	    sql = new StringBuffer();
	    sql.append("create  index ");
	    sql.append(indexPrefix+FEATURE_TABLE_COL_DATE_UPDATE);
	    sql.append(" on ");
	    sql.append("\""+datasetName+"\"");
	    sql.append("("+FEATURE_TABLE_COL_DATE_UPDATE+")");
	    dbm.execute(sql.toString(), connexion) ;

	    sql = new StringBuffer();
	    sql.append("create  index ");
	    sql.append(indexPrefix + FEATURE_TABLE_COL_PARAMETERS);
	    sql.append(" on ");
	    sql.append("\""+datasetName+"\"");
	    sql.append("("+FEATURE_TABLE_COL_PARAMETERS+")");
	    dbm.execute(sql.toString(), connexion) ;

	}
	
	/**
	 * Each entry adds two columns with the SQL type mapped to Double, for example TEMP gives
	 * TEMPMIN and TEMPMAX.
	 */
	public void addMinMaxParamColumnsToTable(String datasetName, List<String> columns) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for(String col : columns) {
			map.put(col+"MIN", FeatureIndexEntity.TYPES_MAP.get(Double.class));
			map.put(col+"MAX", FeatureIndexEntity.TYPES_MAP.get(Double.class));
		}
		dbm.addColumnsToTable(datasetName, map, dbm.getIndexationConnection());
	}
	
}
