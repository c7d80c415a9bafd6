/*
 * Base for database access. Subclasses supply engine-specific table checks, DDL, inserts, updates
 * and criteria selects. This class builds generic SELECT, COUNT, MIN/MAX and DELETE statements
 * from table and column names and sends them through executeQuery or executeUpdate. Both executors
 * bind values to ? placeholders in list order and turn each result row into a map from column name
 * to value. Connections come from the datasource field and are passed into every operation by the
 * caller. SQL errors are logged and swallowed, so a failure shows up as an empty list, -1 or null
 * rather than an exception.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.common;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DatabaseManager {

    private static Log logger = LogFactory.getLog(DatabaseManager.class);
    
    /**
     * Single long-lived connection that getIndexationConnection reuses across calls; it is opened
     * lazily and replaced only once it is null or closed.
     */
    protected Connection indexConnexion;
    
    /**
     * These constants are the keys, not the values, of the settings map given to the constructor
     * and read by DatabaseManagerFactory.get, where JDBC_URL and DATASOURCE_NAME decide how a
     * manager is cached.
     */
    public static java.lang.String JDBC_DRIVER = "JDBC_DRIVER";
    
    public static java.lang.String JDBC_URL = "JDBC_URL";
    
    public static java.lang.String JDBC_LOGIN = "JDBC_LOGIN";
    
    public static java.lang.String JDBC_PWD = "JDBC_PWD";
    
    public static java.lang.String DATASOURCE_NAME = "DATASOURCE_NAME";
    
    /**
     * Source of every connection handed out by getPoolConnexion and getIndexationConnection; it
     * must be non-null before either is called, or the call fails with a NullPointerException.
     */
    protected DataSource datasource;
    
    /**
     * Takes the settings map keyed by the constants above; this base constructor reads none of
     * them itself.
     */
    public DatabaseManager(Map<String, String> databaseParameter) {

    }

    /**
     * Borrows a new connection from the datasource on every call. On SQLException it logs the
     * connectionError message and returns null, so callers must check for null before passing the
     * result on.
     */
    public Connection getPoolConnexion() {
        Connection connection;
        try {
            connection = datasource.getConnection();
            if(logger.isDebugEnabled()){
            	logger.debug("opening connexion " + connection);
            }
        } catch (SQLException e) {
            connection = null;
            logger.error(MessagesBU.getString("DatabaseManager.connectionError"), e);
        }
        return connection;
    }
    
    /**
     * Returns the shared indexConnexion, opening it on first use or after it was closed, so
     * repeated calls hand back the same Connection object. If isClosed or opening fails, it logs
     * the error, prints the stack trace and returns null, leaving the field as it was.
     */
    public Connection getIndexationConnection() {
        try {
            if (indexConnexion == null || indexConnexion.isClosed()) {
        		indexConnexion = datasource.getConnection();
               	if(logger.isDebugEnabled()){
                   logger.debug("Ouverture de la connexion d'indexation");
               	}
            }
        } catch (SQLException e) {
            logger.error("error when indexing : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
          
         return indexConnexion;
     }
    
    
    
    /**
     * Closes the given connection and logs a failure instead of throwing it. The finally block
     * calls close a second time, and JDBC treats that as a no-op on an already closed connection.
     * A null argument raises a NullPointerException, which is not caught here.
     */
    public void close(Connection connection) {
        try {
        	if(logger.isDebugEnabled()){
        		logger.debug("Fermeture de la connexion " + connection);
        	}
            connection.close();
        } catch (SQLException e) {
        	if(logger.isErrorEnabled()){
        		logger.error(MessagesBU.getString("DatabaseManager.closeError"), e);
        	}
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
               	if(logger.isErrorEnabled()){
                	logger.error(MessagesBU.getString("DatabaseManager.closeError"), e);
               	}
                // Clears only this local parameter; the caller's reference to the connection is
                // unaffected.
                connection = null;
            }
        }
    }
    
    /**
     * Engine-specific operations implemented by subclasses; each one receives from the caller the
     * connection it works on.
     */
    public abstract Boolean test(Connection connection);


    public abstract Boolean exists(java.lang.String tableName, Connection connection);

    public abstract Boolean existsColumn(String tableName, String columnName, Connection connection);


    public abstract void createTable(java.lang.String tableName, Map<java.lang.String, java.lang.String> columnsMap, Connection connection);

    public abstract void setPrimaryKey(java.lang.String tableName, String columnName, Connection connection);

    public abstract void dropTable(java.lang.String tableName, Connection connection);
    

    public abstract void insert(java.lang.String tableName, java.util.Map<java.lang.String, java.lang.Object> values, Connection connection);

    public abstract void updateWithPk(java.lang.String tableName, java.lang.String pkName, Map<java.lang.String, java.lang.Object> values,
            Connection connection);
    
    public abstract void updateWithPk(java.lang.String tableName, java.lang.String pkName, java.lang.String whereClause, Map<java.lang.String, java.lang.Object> values,
            Connection connection);

    public abstract void persistWithPk(java.lang.String tableName, java.lang.String pkName, Map<java.lang.String, java.lang.Object> values, Connection connection);

    public abstract void persistWithPk(String tableName, String pkName, String whereClause, Map<String, Object> values, Connection connection);

    public abstract Map<java.lang.String, java.lang.Object> selectAllWhereColumnEquals(java.lang.String tableName, java.lang.String columnName, Object value,
            Connection connection);

    public abstract List<Map<java.lang.String, java.lang.Object>> selectAllWhereColumnIn(java.lang.String tableName, java.lang.String columnName, List<String> values,
            Connection connection);

    public abstract List<Map<java.lang.String, java.lang.Object>> selectwithIdAndSTCriteriaAndSelected(java.lang.String tableName, java.lang.String idColumn, List<String> ids,
    		 List<String> selectedColumns, List<CriteriaSetVO> criteria, Connection connection);

    public abstract List<Map<java.lang.String, java.lang.Object>> selectwithIdAndSTCriteria(java.lang.String tableName, java.lang.String idColumn, List<String> ids,
    		List<CriteriaSetVO> criteria, Connection connection);

    /**
     * Reads one column of the row whose pkName equals pkValue, which is bound as a parameter
     * rather than spliced into the SQL. The table name is double-quoted but the column names are
     * inserted as given.
     */
    public Map<java.lang.String, java.lang.Object> selectColumnWithPk(java.lang.String tableName, java.lang.String columnName, java.lang.String pkName, Object pkValue,
            Connection connection) {
        List<Map<java.lang.String, java.lang.Object>> r;
        StringBuffer sql;
        List<Object> values;
        Map<java.lang.String, java.lang.Object> resu = new HashMap<java.lang.String, java.lang.Object>();
        sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append(columnName);
        sql.append(" FROM \"");
        sql.append(tableName);
        sql.append("\" WHERE ");
        sql.append(pkName);
        sql.append("=?");
        values = new ArrayList<Object>();
        values.add(pkValue);
        r = executeQuery(sql.toString(), values, connection);
        // The row map is returned only when exactly one row matches. Zero or several matches, or a
        // failed query, give an empty map rather than null.
        if (r.size() == 1) {
            resu = r.get(0);
        }
        r = null;
        return resu;
    }

    /**
     * Runs SELECT * on the quoted table and appends whereClause verbatim after WHERE when it is
     * non-null; with null it reads every row, as selectAll does. The clause is raw SQL, so any
     * literal values in it must already be formatted by the caller.
     */
    public List<Map<java.lang.String, java.lang.Object>> select(java.lang.String tableName, java.lang.String whereClause, Connection connection) {
        StringBuffer sql;
        List<Map<java.lang.String, java.lang.Object>> resu = new ArrayList<Map<java.lang.String, java.lang.Object>>();
        sql = new StringBuffer();
        sql.append("SELECT * FROM \"");
        sql.append(tableName);
        sql.append("\"");
        if (whereClause != null) {
            sql.append(" WHERE ");
            sql.append(whereClause);
        }
        resu = executeQuery(sql.toString(), connection);
        return resu;
    }

    public List<Map<java.lang.String, java.lang.Object>> selectAll(java.lang.String tableName, Connection connection) {
        StringBuffer sql;
        List<Map<java.lang.String, java.lang.Object>> resu = new ArrayList<Map<java.lang.String, java.lang.Object>>();
        sql = new StringBuffer();
        sql.append("SELECT * FROM \"");
        sql.append(tableName);
        sql.append("\"");
        resu = executeQuery(sql.toString(), connection);
        return resu;
    }

    /**
     * Collects the distinct values of one column as strings. Nulls are skipped, and so are values
     * whose text is blank after trimming, so a column holding A, null, a single space and B yields
     * [A, B]. Values that are kept are added untrimmed, in the order the database returns them.
     */
    public List<String> getColumnUniqueValuesList(String tableName, String columnName, Connection connection) {
        StringBuffer sql;
        List<Map<java.lang.String, java.lang.Object>> tempResu;
        List<String> resu = new ArrayList<String>();
        sql = new StringBuffer();
        sql.append("SELECT DISTINCT " + columnName + " FROM \"");
        sql.append(tableName);
        sql.append("\"");
        tempResu = executeQuery(sql.toString(), connection);
        String pfCode;
        for (Iterator<Map<java.lang.String, java.lang.Object>> it = tempResu.iterator(); it.hasNext();) {
            Map<java.lang.String, java.lang.Object> temp = it.next();
            for (java.util.Iterator<java.lang.String> iterator = temp.keySet().iterator(); iterator.hasNext(); ) {
                java.lang.String key = iterator.next();
                if (temp.get(key) == null) {
                    continue;
                }
                pfCode = temp.get(key).toString();
                if (!pfCode.trim().isEmpty()) {
                    resu.add(pfCode);
                }
            }
        }
        return resu;
    }

    /**
     * Counts rows with COUNT(*) and returns 0 when exists reports the table missing, or when the
     * query fails and yields no rows. The count comes back as a single-cell row, and it is parsed
     * from its string form so that any numeric type the driver returns works; a Long 42, for
     * example, becomes 42. A count above Integer.MAX_VALUE throws NumberFormatException.
     */
    public int featuresNumberInTable(java.lang.String tableName, Connection connection) {
        int resu;
        int listIndex;
        StringBuffer sql;
        List<Map<java.lang.String, java.lang.Object>> tempResu = new ArrayList<Map<java.lang.String, java.lang.Object>>();
        resu = 0;
        if (exists(tableName, connection)) {
            sql = new StringBuffer();
            sql.append("SELECT COUNT(*) FROM \"");
            sql.append(tableName);
            sql.append("\"");
            tempResu = executeQuery(sql.toString(), connection);
            listIndex = 0;
            for (Iterator<Map<java.lang.String, java.lang.Object>> it = tempResu.iterator(); it.hasNext();) {
                Map<java.lang.String, java.lang.Object> temp = it.next();
                java.lang.String key = null;
                for (java.util.Iterator<java.lang.String> iterator = temp.keySet().iterator(); iterator.hasNext(); ) {
                    key = iterator.next();
                    resu = Integer.parseInt(temp.get(key).toString());
                }
                listIndex++;
            }
        }
        tempResu = null;
        return resu;
    }

    /**
     * Returns the smallest non-null value of the column, typed as the driver returns it. It
     * returns null when the table is missing, the table is empty, the column holds only nulls, or
     * the query fails. The single result row has one cell, so the loops take its value whatever
     * name the driver gives the aggregate column.
     */
    public Object selectMin(java.lang.String tableName, java.lang.String columnName, Connection connection) {
        Object resu;
        StringBuffer sql;
        resu = null;
        if (exists(tableName, connection)) {
            sql = new StringBuffer();
            sql.append("SELECT MIN(");
            sql.append(columnName);
            sql.append(") FROM \"");
            sql.append(tableName);
            sql.append("\"");
            sql.append(" WHERE " + columnName + " is not null");
            List<Map<java.lang.String, java.lang.Object>> res = executeQuery(sql.toString(), connection);
            java.lang.String key;
            for (Iterator<Map<java.lang.String, java.lang.Object>> it = res.iterator(); it.hasNext();) {
                Map<java.lang.String, java.lang.Object> temp = it.next();
                for (java.util.Iterator<java.lang.String> iterator = temp.keySet().iterator(); iterator.hasNext(); ) {
                    key = iterator.next();
                    resu = temp.get(key);
                }
            }
            res = null;
        }
        return resu;
    }

    /**
     * Mirror of selectMin for the largest value, without the IS NOT NULL filter. SQL MAX ignores
     * nulls, so an empty or all-null column still yields null.
     */
    public Object selectMax(java.lang.String tableName, java.lang.String columnName, Connection connection) {
        Object resu;
        StringBuffer sql;
        List<Map<java.lang.String, java.lang.Object>> res;
        resu = null;

        if (exists(tableName, connection)) {
            sql = new StringBuffer();
            sql.append("SELECT MAX(");
            sql.append(columnName);
            sql.append(") FROM \"");
            sql.append(tableName);
            sql.append("\"");
            res = executeQuery(sql.toString(), connection);
            java.lang.String key;
            for (Iterator<Map<java.lang.String, java.lang.Object>> it = res.iterator(); it.hasNext();) {
                Map<java.lang.String, java.lang.Object> temp = it.next();
                for (java.util.Iterator<java.lang.String> iterator = temp.keySet().iterator(); iterator.hasNext(); ) {
                    key = iterator.next();
                    resu = temp.get(key);
                }
            }
            res = null;
        }
        return resu;
    }
    
    public abstract List<Map<java.lang.String, java.lang.Object>> getTrajectoryInformationsForFile(java.lang.String tableName, String fileName,
            Connection connection);

    /**
     * Deletes every row whose named column equals columnValue, which is bound as a parameter; any
     * column can be used, not only a key. The affected count is discarded, so a failure or a
     * delete that matched nothing is visible only in the log.
     */
    public void deleteWithPk(java.lang.String tableName, java.lang.String columnName, Object columnValue, Connection connection) {
        StringBuffer sql;
        List<Object> values;
        sql = new StringBuffer();
        sql.append("DELETE FROM \"");
        sql.append(tableName);
        sql.append("\" WHERE ");
        sql.append(columnName);
        sql.append("=?");
        values = new ArrayList<Object>();
        values.add(columnValue);
        executeUpdate(sql.toString(), values, connection);
    }

    /**
     * Deletes the rows matching the raw whereClause, or every row of the table when it is null.
     * Returns the affected count, or -1 when the statement failed.
     */
    public int delete(java.lang.String tableName, java.lang.String whereClause, Connection connection) {
        StringBuffer sql;
        sql = new StringBuffer();
        sql.append("DELETE FROM \"");
        sql.append(tableName);
        sql.append("\"");
        if (whereClause != null) {
            sql.append(" WHERE ");
            sql.append(whereClause);
        }
        return executeUpdate(sql.toString(), connection);
    }
    
    /**
     * Runs arbitrary SQL through a plain Statement with no parameters. It returns true when the
     * first result is a ResultSet, false for an update count or no result, and null when an
     * SQLException occurred. Any result set produced is not read before the statement is closed.
     */
    public Boolean execute(java.lang.String sql, Connection connection) {
        Boolean resu;
        Statement stmt;
        if(logger.isDebugEnabled()){
            logger.debug("Execution de la requête : " + sql);
        }
        resu = null;
        stmt = null;
        try {
            stmt = connection.createStatement();
            resu = stmt.execute(sql);
        } catch (SQLException e) {
        	if(logger.isErrorEnabled()){
        		logger.error(MessagesBU.getString("DatabaseManager.queryError"), e);
        	}
        } finally {
            try {
				if (stmt != null) {
				    stmt.close();
				}
			} catch (SQLException e) {
				if(logger.isErrorEnabled()){
					logger.error(MessagesBU.getString("DatabaseManager.closeStmtError"), e);
				}
	 			stmt = null;
			}
        }
        return resu;
    }

    /**
     * Shortcut for statements without placeholders; it passes an empty value list.
     */
    public int executeUpdate(java.lang.String sql, Connection connection) {
        return executeUpdate(sql, new ArrayList<Object>(), connection);
    }

    /**
     * Binds values in order to the ? placeholders, element i going to parameter i+1 because JDBC
     * counts from 1, then returns the affected row count. Too few values makes execution fail,
     * which, like any SQLException here, is logged and gives -1. The statement is closed in
     * finally whether or not execution succeeded.
     */
    public int executeUpdate(java.lang.String sql, List<Object> values, Connection connection) {
        int resu;
        PreparedStatement stmt;
        int i;
        if(logger.isDebugEnabled()){
            logger.debug("Execution de la requête : " + sql + "; valeurs : " + values);
        }
        resu = -1;
        stmt = null;
        try {
            stmt = connection.prepareStatement(sql);
            for (i = 0; i < values.size(); i++) {
                stmt.setObject(i + 1, values.get(i));
            }
            resu = stmt.executeUpdate();
        } catch (SQLException e) {
           	if(logger.isErrorEnabled()){
        		logger.error(MessagesBU.getString("DatabaseManager.queryError"), e);
           	}
        } finally {
            try {
				if (stmt != null) {
				    stmt.close();
				}
			} catch (SQLException e) {
               	if(logger.isErrorEnabled()){
            		logger.error(MessagesBU.getString("DatabaseManager.closeStmtError"), e);
               	}
				stmt = null;
			}
        }
        return resu;
    }

    public List<Map<java.lang.String, java.lang.Object>> executeQuery(java.lang.String sql, Connection connection) {
        return executeQuery(sql, new ArrayList<Object>(), connection);
    }

    /**
     * Returns every row as a HashMap from the column name reported by the metadata to the value
     * from getObject, so column order within a row is not kept. Two result columns with the same
     * name collapse into one key, and the later column wins. On SQLException the rows already read
     * are returned, so a failure partway gives a partial list and a failure before execution gives
     * an empty one; the result is never null.
     */
    public List<Map<java.lang.String, java.lang.Object>> executeQuery(java.lang.String sql, List<Object> values, Connection connection) {
        List<Map<java.lang.String, java.lang.Object>> resu;
        PreparedStatement stmt;
        ResultSet rs;
        int i;
        if(logger.isDebugEnabled()){
            logger.debug("Execution de la requête : " + sql + "; valeurs : " + values);
        }
        resu = new ArrayList<Map<java.lang.String, java.lang.Object>>();
        stmt = null;
        rs = null;
        try {
            stmt = connection.prepareStatement(sql);
            for (i = 0; i < values.size(); i++) {
                stmt.setObject(i + 1, values.get(i));
            }
            rs = stmt.executeQuery();
            java.lang.String name;
            // Read once before the loop, since every row has the same number of columns.
            int columnCount = rs.getMetaData().getColumnCount();
            Map<java.lang.String, java.lang.Object> record;
            while (rs.next()) {
                record = new HashMap<java.lang.String, java.lang.Object>();
                for (i = 1; i <= columnCount; i++) {
                    name = rs.getMetaData().getColumnName(i);
                    record.put(name, rs.getObject(i));
                }
                resu.add(record);
            }
        } catch (SQLException e) {
          	if(logger.isErrorEnabled()){
        		logger.error(MessagesBU.getString("DatabaseManager.queryError"), e);
        	}
        } finally {
            try {
				// The result set is closed before the statement that produced it.
				if (rs != null) {
				    rs.close();
				}
				if (stmt != null) {
				    stmt.close();
				}
			} catch (SQLException e) {
               	if(logger.isErrorEnabled()){
            		logger.error(MessagesBU.getString("DatabaseManager.closeStmtError"), e);
               	}
				rs = null;
	 			stmt = null;
			}
        }
        return resu;
    }

    /**
     * Issues one ALTER TABLE statement per map entry, using the key as the quoted column name and
     * splicing in the value as its type definition; for example depth=DOUBLE gives ALTER TABLE "t"
     * ADD COLUMN "depth" DOUBLE. Each statement runs on its own, so a failure on one column is
     * logged and the remaining columns are still added.
     */
    public void addColumnsToTable(String tableName, Map<java.lang.String, java.lang.String> columnsMap, Connection connection) {
        StringBuffer sql;
        for (Iterator<java.lang.String> iterator = columnsMap.keySet().iterator(); iterator.hasNext(); ) {
            java.lang.String colName = iterator.next();
            sql = new StringBuffer();
            sql.append("ALTER TABLE \"" + tableName + "\" ADD COLUMN \"" + colName + "\" " + columnsMap.get(colName));
            executeUpdate(sql.toString(), connection);
        }
    }

}
