/*
 * Builds and runs HSQLDB SQL for the index tables on top of the inherited execute, executeUpdate
 * and executeQuery helpers, using a datasource the constructor finds through JNDI. Table names are
 * wrapped in double quotes, so their case is kept; column names, operators and any extra where
 * clause go into the text as given, while values are bound as parameters. The constructor tunes
 * the database file settings and registers an ISO8601TOTIMESTAMP SQL function backed by
 * dateIsoToHsqlTimestamp. The linkData map from index file to table name is shared state:
 * addToList fills it, mustCreateTempTable and getAssociatedIndexTableName read it, and
 * dropIndexTables drops every linked table and then empties it.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.common;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.ImportIndexFilesManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF.LinkDataToFile;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Gestionnaire de base de données HSQL (tables d'index)
 * 
 */
public class HSQLDatabaseManager extends DatabaseManager {

    private static Log logger = LogFactory.getLog(HSQLDatabaseManager.class);

    public static String HSQL_MIN_POOL_SIZE = "HSQL_MIN_POOL_SIZE";

    public static String HSQL_MAX_POOL_SIZE = "HSQL_MAX_POOL_SIZE";

    public static String HSQL_MIN_IDLE = "HSQL_MIN_IDLE";

    public static String PHENOMENONS_SEPARATOR = ",";

    // contains the name of the index table associated to an index file name
    private LinkDataToFile linkData = new LinkDataToFile();

    // index of the table/file in the list
    private int seed;

    /**
     * Instantiates a new hSQL database manager.
     * 
     * @param databaseParameter the database parameter
     * @throws BusinessStorageException if the datasource cannot be obtained
     */
    public HSQLDatabaseManager(Map<String, String> databaseParameter) throws BusinessStorageException {
        // The same parameter map supplies the DATASOURCE_NAME entry read below.
        super(databaseParameter);

        // si autorise a donner le chemin complet du repertoire dans le nom des tables
        // ex : PDS/..../my_textfile.csv (ne pas decomposer repertoire puis fichier par /
        // (instruction create table ...))
        System.setProperty("textdb.allow_full_path", "true");

        // Starts empty so the error message still has a value when the lookup fails before the
        // name is read.
        String dsname = "";

        try {
            // The datasource is looked up in the container's component environment, so a name
            // "indexdb" resolves to java:comp/env/jdbc/indexdb.
            Context initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup("java:comp/env");
            dsname = databaseParameter.get(DATASOURCE_NAME);
            datasource = (DataSource) envCtx.lookup("jdbc/" + dsname);
        } catch (NamingException e) {
            throw new BusinessStorageException("error while getting datasource " + dsname);
        }

        // A lookup that yields null without throwing is reported with the same exception as a
        // naming failure.
        if (datasource == null) {
            throw new BusinessStorageException("error while getting datasource " + dsname);
        }

        logger.info("datasource connected: " + dsname);

        // One pooled connection is used for setup and is released in the finally block even if a
        // statement fails.
        Connection configConnection = getPoolConnexion();
        try {
            execute("SET FILES CACHE SIZE 1000", configConnection); // in KB
            execute("SET FILES NIO FALSE", configConnection);
            execute("SET FILES NIO SIZE 2048", configConnection); // in MB

            // Runs after the file settings and before the setup connection is released.
            createHsqlIsoDatesProcedure(configConnection);
        } finally {
            close(configConnection);
        }
    }

    @Override
    public void close(Connection connection) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Fermeture de la connexion " + connection);
            }
            connection.close();
        } catch (SQLException e) {
            if (logger.isErrorEnabled()) {
                logger.error(MessagesBU.getString("DatabaseManager.closeError"), e);
            }
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                if (logger.isErrorEnabled()) {
                    logger.error(MessagesBU.getString("DatabaseManager.closeError"), e);
                }
                connection = null;
            }
        }
    }

    @Override
    public Boolean test(Connection connection) {

        if (execute("CALL CURDATE()", connection) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checkpoint database.
     * 
     * @param connection
     */
    public void checkPoint(Connection connection) {
        // Asks HSQLDB to write its state to disk so the log can be reset.
        executeUpdate("CHECKPOINT", connection);
    }

    public void checkPointDefrag(Connection connection) {
        logger.debug("checkpoint defrag");
        // DEFRAG also rewrites the data file to reclaim the space left by deleted rows.
        executeUpdate("CHECKPOINT DEFRAG", connection);
    }

    @Override
    public Boolean exists(String tableName, Connection connection) {

        ResultSet rs = null;
        try {
            DatabaseMetaData meta = connection.getMetaData();
            rs = meta.getTables(connection.getCatalog(), null, tableName, new String[] { "TABLE" });
            return rs.next();
        } catch (SQLException e) {
            if (logger.isErrorEnabled()) {
                logger.error(MessagesBU.getString("DatabaseManager.queryError"), e);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                if (logger.isErrorEnabled()) {
                    logger.error(MessagesBU.getString("DatabaseManager.closeStmtError"), e);
                }
                rs = null;
            }
        }

        return null;
    }

    @Override
    public Boolean existsColumn(String tableName, String columnName, Connection connection) {

        ResultSet rs = null;
        try {
            DatabaseMetaData meta = connection.getMetaData();
            // Only the column name is upper-cased, matching how HSQLDB stores the unquoted column
            // names used by createTable, so "depthIndex" is looked up as DEPTHINDEX.
            rs = meta.getColumns(connection.getCatalog(), null, tableName, columnName.toUpperCase());
            return rs.next();
        } catch (SQLException e) {
            if (logger.isErrorEnabled()) {
                logger.error(MessagesBU.getString("DatabaseManager.queryError"), e);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                if (logger.isErrorEnabled()) {
                    logger.error(MessagesBU.getString("DatabaseManager.closeStmtError"), e);
                }
                rs = null;
            }
        }

        return null;

    }

    @Override
    public void createTable(String tableName, Map<String, String> columns, Connection connection) {

        // The table type comes from the HsqldbMethod config property and falls back to CACHED when
        // reading fails or the property is absent; any other value, such as MEMORY or TEXT, is
        // inserted as is.
        final String DEFAULT_METHOD = "CACHED";
        StringBuffer sql = new StringBuffer();
        String method = DEFAULT_METHOD;

        try {
            method = DataSetManager.getInstance().getConfigProperty("HsqldbMethod");
        } catch (ManagerException e) {
            logger.warn("error reading HsqldbMethod in oceanotron-config.xml file");
            logger.warn("HSQLDB will use CACHED tables");
            method = DEFAULT_METHOD;
        }

        if (method == null) {
            method = DEFAULT_METHOD;
            logger.warn("no HsqldbMethod parameter found in oceanotron-config.xml file. HSQLDB will use CACHED tables");
        }

        sql.append("CREATE " + method + " TABLE \"");
        sql.append(tableName);
        sql.append("\"(");

        // Columns appear in the map's iteration order, and the map must hold at least one entry;
        // {id: Integer, FILENAME: VARCHAR(255)} gives id Integer GENERATED BY DEFAULT AS
        // IDENTITY(START WITH 1) PRIMARY KEY,FILENAME VARCHAR(255).
        for (String name : columns.keySet()) {
            sql.append(name);
            sql.append(" ");
            sql.append(columns.get(name));
            // Only an id column typed Integer becomes an identity starting at 1, but an id column
            // of any type becomes the primary key.
            if ("id".equalsIgnoreCase(name) && "Integer".equalsIgnoreCase(columns.get(name))) {
                sql.append(" GENERATED BY DEFAULT AS IDENTITY(START WITH 1)");
            }
            if ("id".equalsIgnoreCase(name)) {
                sql.append(" PRIMARY KEY");
            }
            sql.append(',');
        }

        // Removes the comma left after the last column.
        sql.deleteCharAt(sql.length() - 1);

        sql.append(")");

        executeUpdate(sql.toString(), connection);
    }

    @Override
    public void setPrimaryKey(String tableName, String columnName, Connection connection) {
        StringBuffer sql = new StringBuffer();

        sql.append("ALTER TABLE \"");
        sql.append(tableName);
        sql.append("\" ADD CONSTRAINT ");
        sql.append(tableName);
        sql.append("_PK PRIMARY KEY (");
        sql.append(columnName);
        sql.append(")");

        executeUpdate(sql.toString(), connection);
    }

    @Override
    public void dropTable(String tableName, Connection connection) {
        StringBuffer sql = new StringBuffer();

        sql.append("DROP TABLE \"");
        sql.append(tableName);
        // IF EXISTS turns a drop of a missing table into a no-op, which dropIndexTables relies on
        // for temporary tables.
        sql.append("\" IF EXISTS");

        executeUpdate(sql.toString(), connection);
    }

    @Override
    public void insert(String tableName, Map<String, Object> columns, Connection connection) {

        List<Object> values = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer();

        sql.append("INSERT INTO \"");
        sql.append(tableName);
        sql.append("\"(");

        for (String name : columns.keySet()) {
            values.add(columns.get(name));
            sql.append(name);
            sql.append(',');
        }

        sql.deleteCharAt(sql.length() - 1);

        sql.append(")");
        sql.append(" VALUES ");
        sql.append("(");

        // One placeholder per column, then the trailing comma is removed.
        for (int i = 0; i < columns.size(); i++) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");

        executeUpdate(sql.toString(), values, connection);
    }

    @Override
    public void updateWithPk(String tableName, String pkName, Map<String, Object> columns, Connection connection) {
        updateWithPk(tableName, pkName, null, columns, connection);
    }

    @Override
    public void updateWithPk(String tableName, String pkName, String whereClause, Map<String, Object> columns,
            Connection connection) {

        List<Object> values = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer();

        sql.append("UPDATE \"");
        sql.append(tableName);
        sql.append("\" SET ");

        for (String name : columns.keySet()) {
            sql.append(name);
            sql.append("=?,");
            values.add(columns.get(name));
        }

        sql.deleteCharAt(sql.length() - 1);

        sql.append(" WHERE ");
        sql.append(pkName);
        sql.append("=?");
        values.add(columns.get(pkName));
        // add specific constraint
        if (whereClause != null) {
            sql.append(" AND ");
            sql.append(whereClause);
        }

        executeUpdate(sql.toString(), values, connection);
    }

    @Override
    public void persistWithPk(String tableName, String pkName, Map<String, Object> columns, Connection connection) {
        persistWithPk(tableName, pkName, null, columns, connection);
    }

    @Override
    public void persistWithPk(String tableName, String pkName, String whereClause, Map<String, Object> columns,
            Connection connection) {

        // Reads the row by key first: an empty result means insert, anything else means update, so
        // whereClause only matters on the update path; the read and the write are separate
        // statements.
        Map<String, Object> selResu = selectColumnWithPk(tableName, pkName, pkName, columns.get(pkName), connection);

        if (selResu.size() == 0) {

            insert(tableName, columns, connection);

        } else {

            updateWithPk(tableName, pkName, whereClause, columns, connection);
        }
    }

    @Override
    public Map<String, Object> selectAllWhereColumnEquals(String tableName, String columnName, Object columnValue,
            Connection connection) {

        Map<String, Object> resu = new HashMap<String, Object>();

        StringBuffer sql = new StringBuffer();

        sql.append("SELECT * FROM \"");
        sql.append(tableName);
        sql.append("\" WHERE ");
        sql.append(columnName);
        sql.append("=?");

        List<Object> values = new ArrayList<Object>();
        values.add(columnValue);

        List<Map<String, Object>> r = executeQuery(sql.toString(), values, connection);

        if (r.size() == 1) {
            resu = r.get(0);
        }

        r = null;

        return resu;
    }

    @Override
    public List<Map<String, Object>> selectAllWhereColumnIn(String tableName, String columnName,
            List<String> columnValue, Connection connection) {

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM \"");
        sql.append(tableName);
        sql.append("\" WHERE ");

        sql = getCriteriaInClause(sql, columnName, columnValue);

        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < columnValue.size(); i++) {
            values.add(columnValue.get(i));
        }

        List<Map<String, Object>> r = executeQuery(sql.toString(), values, connection);

        return r;

    }

    /**
     * True only for names that are not spatiotemporal criteria and are record value types.
     */
    private boolean isPhenomenon(String param) {
        boolean isPhenomenon = false;
        if (!CodeVO.isSpatioTemporalCriteriaName(param)) {
            if (CodeVO.isRecordValueType(param)) {
                isPhenomenon = true;
            }
        }
        return isPhenomenon;
    }

    @Override
    public List<Map<String, Object>> selectwithIdAndSTCriteriaAndSelected(String tableName, String idColumnName,
            List<String> idColumnValues, List<String> selectedParametersCriteria,
            List<CriteriaSetVO> spatiotemporalCriteria, Connection connection) {
        StringBuffer sql = new StringBuffer();
        boolean hasOneCriterion = false;
        List<Object> values = new ArrayList<Object>();
        boolean isWhereAdded = false;

        sql.append("SELECT * FROM \"");
        sql.append(tableName);
        sql.append("\" ");

        if (!idColumnValues.isEmpty()) { // id criteria
            if (!isWhereAdded) {
                sql.append(" WHERE ");
                isWhereAdded = true;
            }
            sql = getCriteriaInClause(sql, idColumnName, idColumnValues);
            for (int i = 0; i < idColumnValues.size(); i++) {
                values.add(idColumnValues.get(i));
            }
            hasOneCriterion = true;
        }
        // part to take into account param criteria
        if (!selectedParametersCriteria.isEmpty()) {
            boolean hasOneParam = false;
            // The phenomenon group is built apart so WHERE or AND is only written when at least
            // one selected name is a phenomenon; other names are skipped.
            StringBuffer sqlCriteria = new StringBuffer();
            for (int i = 0; i < selectedParametersCriteria.size(); i++) {
                if (isPhenomenon(selectedParametersCriteria.get(i))) {
                    if (hasOneParam) {
                        sqlCriteria.append(" OR ");
                    } else {
                        sqlCriteria.append(" ( ");
                    }
                    // Each phenomenon adds a LIKE on the phenomenons column with the short name
                    // wrapped in %, so it matches a substring: "TEMP" also matches a stored list
                    // that holds "TEMP_QC".
                    sqlCriteria.append(" " + FeatureIndexEntity.phenomenons_columnName);
                    String paramName = CodeVO.getCriteriaShortName(selectedParametersCriteria.get(i));
                    sqlCriteria.append(" like ? ");
                    values.add("%" + paramName + "%");
                    hasOneParam = true;
                    hasOneCriterion = true;
                }
            }

            // Two phenomena give ( PHENOMENONS like ? OR PHENOMENONS like ? ), joined by AND when
            // the id filter came first.
            if (hasOneParam) {
                if (!isWhereAdded) {
                    sql.append(" WHERE ");
                    isWhereAdded = true;
                } else {
                    sql.append(" AND ");
                }
                sql.append(sqlCriteria);
                sql.append(") ");
            }
        }
        // part to take into account spatiotemporal criteria
        if (!spatiotemporalCriteria.isEmpty()) {
            if (!isWhereAdded) {
                sql.append(" WHERE ");
                isWhereAdded = true;
            }
            for (int i = 0; i < spatiotemporalCriteria.size(); i++) {
                CriteriaSetVO criterion = spatiotemporalCriteria.get(i);
                if (hasOneCriterion) {
                    sql.append(" AND ");
                }
                // un nom de la forme min:max désigne un intervalle
                String[] criterionColumnName = criterion.getCriteriaName().split(":");
                sql.append("(");
                // For an interval column pair "A:B", EQUAL v becomes A<=v AND B>=v, so v falls
                // inside the interval. A less-than test applies to A and a greater-than test to B,
                // which keeps intervals that only partly overlap the requested range.
                if (criterionColumnName.length > 1) {
                    if (criterion.getOperator().equals(Operator.EQUAL)) {
                        // transformer en deux critères éclatés
                        sql.append(" " + criterionColumnName[0] + Operator.LESS_EQUAL.getSYMBOL() + "? ");
                        sql.append(" AND ");
                        sql.append(" " + criterionColumnName[1] + Operator.GREATER_EQUAL.getSYMBOL() + "? ");
                        values.add(criterion.getValue());
                        values.add(criterion.getValue());
                    } else {
                        if (criterion.getOperator().equals(Operator.LESS)
                                || criterion.getOperator().equals(Operator.LESS_EQUAL)) {
                            sql.append(" " + criterionColumnName[0] + criterion.getOperator().getSYMBOL() + "? ");
                            values.add(criterion.getValue());
                        } else if (criterion.getOperator().equals(Operator.GREATER)
                                || criterion.getOperator().equals(Operator.GREATER_EQUAL)) {
                            sql.append(" " + criterionColumnName[1] + criterion.getOperator().getSYMBOL() + "? ");
                            values.add(criterion.getValue());
                        }
                    }
                } else { // le critère est ponctuel
                    // A single column name is compared directly with the criterion's own operator.
                    sql.append(" " + criterionColumnName[0] + criterion.getOperator().getSYMBOL() + "? ");
                    values.add(criterion.getValue());
                }
                // ajout d'un OR vers les données à null de manière à tout sortir
                sql.append("OR " + criterionColumnName[0] + " is null )");
                hasOneCriterion = true;
            }
        }
        // Results are sorted by the ID column whichever filters applied.
        sql.append(" order by ID");
        List<Map<String, Object>> r = executeQuery(sql.toString(), values, connection);

        return r;
    }

    @Override
    public List<Map<String, Object>> selectwithIdAndSTCriteria(String tableName, String idColumnName,
            List<String> idColumnValues, List<CriteriaSetVO> spatiotemporalCriteria, Connection connection) {

        StringBuffer sql = new StringBuffer();
        boolean hasOneCriterion = false;
        List<Object> values = new ArrayList<Object>();

        sql.append("SELECT * FROM \"");
        sql.append(tableName);
        sql.append("\" ");

        if (!idColumnValues.isEmpty() || !spatiotemporalCriteria.isEmpty()) {
            sql.append(" WHERE ");
        }

        if (!idColumnValues.isEmpty()) { // id criteria
            sql = getCriteriaInClause(sql, idColumnName, idColumnValues);
            for (int i = 0; i < idColumnValues.size(); i++) {
                values.add(idColumnValues.get(i));
            }
            hasOneCriterion = true;
        }

        // part to take into account spatiotemporal criteria
        if (!spatiotemporalCriteria.isEmpty()) {
            // Each criterion adds one bracket, preceded by AND once the id filter or an earlier
            // bracket has been written.
            for (int i = 0; i < spatiotemporalCriteria.size(); i++) {
                CriteriaSetVO criterion = spatiotemporalCriteria.get(i);
                if (hasOneCriterion) {
                    sql.append(" AND ");
                }
                String[] criterionColumnName = criterion.getCriteriaName().split(":");
                sql.append("(");
                // "A:B" EQUAL v checks A<=v AND B>=v, a less-than test goes to A and a
                // greater-than test to B, and a single name keeps its operator.
                if (criterionColumnName.length > 1) {
                    if (criterion.getOperator().equals(Operator.EQUAL)) {
                        sql.append(" " + criterionColumnName[0] + Operator.LESS_EQUAL.getSYMBOL() + "? ");
                        sql.append(" AND ");
                        sql.append(" " + criterionColumnName[1] + Operator.GREATER_EQUAL.getSYMBOL() + "? ");
                        values.add(criterion.getValue());
                        values.add(criterion.getValue());
                    } else {
                        if (criterion.getOperator().equals(Operator.LESS)
                                || criterion.getOperator().equals(Operator.LESS_EQUAL)) {
                            sql.append(" " + criterionColumnName[0] + criterion.getOperator().getSYMBOL() + "? ");
                            values.add(criterion.getValue());
                        } else if (criterion.getOperator().equals(Operator.GREATER)
                                || criterion.getOperator().equals(Operator.GREATER_EQUAL)) {
                            sql.append(" " + criterionColumnName[1] + criterion.getOperator().getSYMBOL() + "? ");
                            values.add(criterion.getValue());
                        }
                    }
                } else { // le critère est ponctuel
                    sql.append(" " + criterionColumnName[0] + criterion.getOperator().getSYMBOL() + "? ");
                    values.add(criterion.getValue());
                }
                // ajout d'un OR vers les données à null de manière à tout sortir
                sql.append("OR " + criterionColumnName[0] + " is null )");
                hasOneCriterion = true;
            }
        }
        sql.append("order by ID");
        List<Map<String, Object>> r = executeQuery(sql.toString(), values, connection);

        return r;

    }

    /**
     * Appends the IN list to the caller's buffer and returns that same buffer; three values give
     * ID in (?,?,? ), and the caller must bind the values in the same order.
     */
    private StringBuffer getCriteriaInClause(StringBuffer sql, String columnName, List<String> columnValue) {

        sql.append(columnName);
        sql.append(" in (");

        for (int i = 0; i < columnValue.size(); i++) {
            sql.append("?");
            if (i < columnValue.size() - 1) {
                sql.append(",");
            }
        }
        sql.append(" )");

        return sql;

    }

    @Override
    public List<Map<String, Object>> getTrajectoryInformationsForFile(String tableName, String fileName,
            Connection connection) {

        List<Map<String, Object>> resu = new ArrayList<Map<String, Object>>();

        StringBuffer sql = new StringBuffer();

        sql.append("SELECT DEPTHINDEX, TIMEINDEXMIN, TIMEINDEXMAX FROM \"");
        sql.append(tableName);
        sql.append("\" WHERE FILENAME=?");

        List<Object> values = new ArrayList<Object>();
        values.add(fileName);

        resu = executeQuery(sql.toString(), values, connection);

        return resu;
    }

    /**
     * deletes all temporary tables created by the current indexation.
     */
    public void dropIndexTables() {

        // Uses the indexation connection, not a pooled one.
        Connection connexion = getIndexationConnection();

        Map<String, String> links = linkData.getList();
        for (String key : links.keySet()) {
            // FIXME add a specific option to Hsql to delete tmp table in 1 client request
            execute("SET TABLE \"" + links.get(key) + "\"SOURCE OFF", connexion);
            dropTable(links.get(key), connexion);
            dropTable(ImportIndexFilesManager.getTmpIndexTableName(links.get(key)), connexion);
        }

        // Emptying the map makes the next indexation number its tables from IndexTable0 again.
        linkData.clean();

    }

    private void createHsqlIsoDatesProcedure(Connection connection) {

        StringBuffer sql = new StringBuffer();

        // Looks the function up in INFORMATION_SCHEMA first so it is created only once; LIKE with
        // no wildcard acts as an exact match.
        sql.append("SELECT * FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_NAME LIKE 'ISO8601TOTIMESTAMP';");

        if (executeQuery(sql.toString(), connection).size() == 0) {
            sql = new StringBuffer();
            // The function is bound by the class's canonical name to the public static
            // dateIsoToHsqlTimestamp, so that method must keep its signature of one String in and
            // one String out.
            sql.append("CREATE FUNCTION ISO8601TOTIMESTAMP(dateIso VARCHAR(100)) RETURNS VARCHAR(100) LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME 'CLASSPATH:"
                    + this.getClass().getCanonicalName() + ".dateIsoToHsqlTimestamp';");

            execute(sql.toString(), connection);
        }

    }

    /**
     * Converts an ISO 8601 date into an HSQL timestamp string (UTC).
     * 
     * @param dateIso
     * @return the date formatted as yyyy-MM-dd HH:mm:ss
     */
    public static String dateIsoToHsqlTimestamp(String dateIso) {

        // The ISO parser accepts date-only and full date-time forms; an input with a +02:00 offset
        // comes out two hours earlier in UTC, one without an offset is read as UTC, and text Joda
        // cannot parse throws IllegalArgumentException.
        DateTimeFormatter dateFormatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);

        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        return fmt.print(dateFormatter.parseDateTime(dateIso));

    }

    /**
     * Checks if the index table already exists.
     * 
     * @param indexFile
     * @return mustCreateTempTable
     */
    public boolean mustCreateTempTable(String indexFile) {
        // Returns false only when the file is already linked to a table.
        boolean mustCreateTempTable = true;
        // already linked to a table: nothing to create
        if (linkData.getList().containsKey(indexFile))
            mustCreateTempTable = false;

        return mustCreateTempTable;
    }

    /**
     * Calculates the name of the index table associated to the currentIndexFile
     * 
     * @param indexFile
     * @return associatedIndexTableName
     */
    public String getAssociatedIndexTableName(String indexFile) {
        String associatedIndexTableName;

        // A new name is numbered by the current map size, so with two files linked the next file
        // gets IndexTable2; an already-linked file gets its stored name. The map is not changed
        // here.
        seed = linkData.getList().size();
        String newName = new String("IndexTable" + seed);
        if (!linkData.getList().containsKey(indexFile)) {
            associatedIndexTableName = newName;
        } else {
            associatedIndexTableName = linkData.getList().get(indexFile);

        }

        return associatedIndexTableName;
    }

    /**
     * Links the index file to its associated index table name
     * 
     * @param indexFile
     */
    public void addToList(String indexFile) {

        // The stored name is the one getAssociatedIndexTableName gives, so a caller who reads the
        // name first and then calls addToList gets the same name both times, as long as no other
        // file is added in between.
        linkData.addTolist(indexFile, getAssociatedIndexTableName(indexFile));
    }
}
