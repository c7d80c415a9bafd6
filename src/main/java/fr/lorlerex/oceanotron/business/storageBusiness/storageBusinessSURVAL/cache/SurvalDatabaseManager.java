/*
 * Reads a survey dataset from a relational database reached through a JNDI data source, scoped to
 * one program code and one product whose tables are named p_<product>_<table>. The constructor
 * fixes the data source, program, product and optional schema prefix, and each query method builds
 * SQL from those and runs it through executeQuery, which opens, reads and closes its own
 * connection. A feature is identified by the composite value ent_id * 10e<ID_EXPOSANT> +
 * matrix_id, recomputed in SQL wherever features are listed or filtered. Record retrieval is split
 * into calls that must come in order: reinitQuery, prepareStatementGetFeatureWithRecords, then
 * getRecords once per feature, sharing the placeholder map those calls fill and read.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL.cache;

import fr.lorlerex.oceanotron.Messages;
import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SurvalDatabaseManager {

    private static Log logger = LogFactory.getLog(SurvalDatabaseManager.class);

    protected DataSource datasource = null;

    private String tableUser;
    /**
     * Placeholder index to temporal criterion, filled while the record statement is prepared and
     * read by getRecords to bind those placeholders; index 1 is never stored because it is always
     * the feature id.
     */
    private HashMap<Integer, Object> getFeatureWithRecordsValuesMap = new HashMap<Integer, Object>();

    /**
     * Program code inlined as a quoted literal into every program filter, and product id inlined
     * into every table name.
     */
    private String program;
    private String productID;

    // Phenomenon short name field
    public static String PHENOMENON_SHORT_NAME = "SHORTNAME";
    // Phenomenon description field
    public static String PHENOMENON_DESCRIPTION = "DESCRIPTION";
    // Phenomenon authority field
    public static String PHENOMENON_AUTHORITY = "AUTHORITY";
    // Phenomenon standard name field
    public static String PHENOMENON_STANDARD_NAME = "STANDARDNAME";
    // Phenomenon unit field
    public static String PHENOMENON_UNIT = "UNIT";
    // Phenomenon range min field
    public static String RANGE_MIN = "RANGE_MIN";
    // Phenomenon range max field
    public static String RANGE_MAX = "RANGE_MAX";
    /**
     * Column aliases below are the keys of the maps that executeQuery returns, because it keys
     * each row by the column names in the result metadata.
     */
    public static String FEATURE_NUMBER = "FEATURE_NUMBER";

    // Entity field
    public static String FEATURE_ID = "FEATURE_ID";
    public static String MATRIX_ID = "MATRIX_ID";
    public static String MATRIX_NM = "MATRIX_NM";
    public static String MATRIX_DC = "MATRIX_DC";
    public static String FEATURE_NAME = "FEATURE_NAME";
    public static String FEATURE_DESCRIPTION = "FEATURE_DESCRIPTION";
    public static String FEATURE_LON = "FEATURE_LON";
    public static String FEATURE_LAT = "FEATURE_LAT";

    // Record field
    public static String MEASURE_DATE = "MEASURE_DATE";
    public static String MEASURE_VALUE = "MEASURE_VALUE";
    public static String MEASURE_QUALITY_FLAG = "MEASURE_QUALITY_FLAG";
    public static String METADATA_T_VALUE = "METADATA_T_VALUE";

    // prefix in the requests without duplicate field
    public static String MEASURE_QUALITY_FLAG_PREFIX = "QC_";
    /**
     * With a phenomenon short name TEMP the record query yields columns VAL_TEMP for the value and
     * QC_TEMP for the doubtful flag.
     */
    public static String MEASURE_VALUE_PREFIX = "VAL_";

    /**
     * Database-side to_date pattern that reads the strings produced by DATE_FORMAT, so the two
     * patterns must describe the same layout.
     */
    private static String SQL_DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";

    private static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";


    /**
     * Throws when the JNDI lookup fails or yields null, so a built instance always holds a data
     * source; the map keys DATASOURCE, PROGRAM and PRODUCT_ID are read without checks and may be
     * null.
     */
    public SurvalDatabaseManager(Map<String, String> databaseSurvalParameters) throws BusinessStorageException {
        String datasourceName = null;

        datasourceName = databaseSurvalParameters.get("DATASOURCE");
        program = databaseSurvalParameters.get("PROGRAM");
        productID = databaseSurvalParameters.get("PRODUCT_ID");

        // With SCHEMA_OWNER set to S and PRODUCT_ID 7 the serie table becomes S.p_7_serie; without
        // the key it is p_7_serie, resolved in the connection's default schema.
        if (!databaseSurvalParameters.containsKey("SCHEMA_OWNER")) {
            this.tableUser = "";
        } else {
            this.tableUser = databaseSurvalParameters.get("SCHEMA_OWNER") + ".";
        }

        try {
            Context initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup("java:comp/env");
            // The data source is looked up under the component environment as jdbc/<DATASOURCE>.
            datasource = (DataSource) envCtx.lookup("jdbc/" + datasourceName);
        } catch (NamingException e) {
            throw new BusinessStorageException("error while getting datasource " + datasourceName);
        }
        if (datasource == null) {
            throw new BusinessStorageException("error while getting datasource " + datasourceName);
        }
        logger.info("datasource connected: " + datasourceName);
    }

    /**
     * Returns null when the pool throws, with the error only logged, so callers receive null
     * instead of an exception.
     */
    private Connection getConnection() {
        Connection connection = null;

        try {
            connection = this.datasource.getConnection();
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
        return connection;

    }

    private void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }

    }

    /**
     * Execute a SQL query.
     *
     * @param sql    - The SELECT SQL query.
     * @param values - the values bound to the query parameters
     * @return the records, one map per row.
     */
    public List<Map<String, Object>> executeQuery(String sql, List<Object> values) {
        if (logger.isDebugEnabled()) {
            logger.debug("Execution de la requ" + (char) 234 + "te : " + sql + "; valeurs : " + values);
        }
        ArrayList<Map<String, Object>> resu = new ArrayList<Map<String, Object>>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        Connection connection = null;

        try {
            connection = this.getConnection();

            stmt = connection.prepareStatement(sql);

            // The values list must have exactly one entry per placeholder, in the order the
            // placeholders appear in the SQL text.
            for (int i = 0; i < values.size(); i++) {
                stmt.setObject(i + 1, values.get(i));
            }

            rs = stmt.executeQuery();

            int columnCount = rs.getMetaData().getColumnCount();

            while (rs.next()) {
                Map<String, Object> record = new HashMap<String, Object>();
                for (int i = 1; i <= columnCount; i++) {
                    String name = rs.getMetaData().getColumnName(i);
                    record.put(name, rs.getObject(i));
                }
                resu.add(record);
            }


        } catch (SQLException e) {

            if (logger.isErrorEnabled()) {
                logger.error(Messages.getString("DatabaseManager.queryError"), e);
            }

            throw new StorageUnitSessionException(e);

        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException e) {
                if (logger.isErrorEnabled()) {
                    logger.error(Messages.getString("DatabaseManager.closeStmtError"), e);
                }
                // The connection is still closed after a close failure here, since closeConnection
                // runs outside this inner try.
                rs = null;
                stmt = null;
            }
            this.closeConnection(connection);
        }

        return resu;
    }

    /**
     * For SQL with no placeholders; the empty list makes the binding loop do nothing.
     */
    public List<Map<String, Object>> executeQuery(String sql) {
        return this.executeQuery(sql, new ArrayList<Object>());
    }

    /**
     * Counts distinct composite feature ids over the series of entities enrolled in the program. A
     * count without group by always returns one row, so get(0) is present; the cast assumes the
     * driver returns the count as a BigDecimal.
     */
    protected int getNumberOfFeatures() {
        int numberOfFeatures = 0;
        // In SQL 10eN means 10 times 10^N, so with an exponent of 3 the multiplier is 10000 and
        // ent_id 12 with matrix_id 5 gives 120005.
        String sql = "select count( distinct p.ent_id* 10e" + StorageUnitSurvalManager.ID_EXPOSANT + " + s.matrix_id) as " + FEATURE_NUMBER + " ";
        sql += "FROM " + tableUser + "p_" + productID + "_prog_ent p,";
        sql += tableUser + "p_" + productID + "_serie s ";
        sql += "where s.ent_id = p.ent_id ";
        sql += "and p.prog_cd = '" + program + "' ";
        List<Map<String, Object>> resu = executeQuery(sql);
        numberOfFeatures = ((BigDecimal) resu.get(0).get(FEATURE_NUMBER)).intValue();
        return numberOfFeatures;

    }

    /**
     * Get the list of phenomenons contained in the dataset
     *
     * @return the list of phenomenons in the dataset
     */
    protected List<Map<String, Object>> getAllPhenomenonsForDataset() {
        // The parameter code is returned twice, as both short name and standard name; distinct
        // removes the repeats that the series join produces for every series of the same
        // parameter.
        String sql = "select distinct p.par_cd " + PHENOMENON_SHORT_NAME + ", ";
        sql += "p.par_dc as " + PHENOMENON_DESCRIPTION + ", ";
        sql += " p.par_cd as " + PHENOMENON_STANDARD_NAME + " ";
        sql += "FROM " + tableUser + "p_" + productID + "_parameter p, ";
        sql += tableUser + "p_" + productID + "_serie s, ";
        sql += tableUser + "p_" + productID + "_prog_ent pe ";
        sql += "where p.par_cd = s.par_cd ";
        sql += "and s.ent_id = pe.ent_id ";
        sql += "and pe.prog_cd = '" + program + "' ";
        return this.executeQuery(sql);
    }

    /**
     * Get the metadata of the records in the dataset
     *
     * @return the list of records and their metadata in the dataset
     */
    protected List<Map<String, Object>> getAllRecordMetadataForDataset() {
        // Same joins as getAllPhenomenonsForDataset, returning each parameter code with its unit.
        String sql = "select distinct p.par_cd " + PHENOMENON_STANDARD_NAME + ", ";

        sql += "p.par_unit as " + PHENOMENON_UNIT + " ";
        sql += "FROM " + tableUser + "p_" + productID + "_parameter p, ";
        sql += tableUser + "p_" + productID + "_serie s, ";
        sql += tableUser + "p_" + productID + "_prog_ent pe ";
        sql += "where p.par_cd = s.par_cd ";
        sql += "and s.ent_id = pe.ent_id ";
        sql += "and pe.prog_cd = '" + program + "' ";

        return this.executeQuery(sql);
    }

    /**
     * Get the minimum and maximum value of each phenomenon in the dataset
     *
     * @return the value range of each phenomenon in the dataset
     */
    protected List<Map<String, Object>> getOceanicAllParameterRange() {
        // Minimum and maximum of result_value per parameter across all results of the program's
        // series, one row per parameter that has results.
        String sql = "select  p.par_cd as " + PHENOMENON_STANDARD_NAME + ", ";
        sql += "min(result_value) as " + RANGE_MIN + ", ";
        sql += "max(result_value) as " + RANGE_MAX + " ";
        sql += "FROM " + tableUser + "p_" + productID + "_parameter p, ";
        sql += tableUser + "p_" + productID + "_serie s, ";
        sql += tableUser + "p_" + productID + "_prog_ent pe, ";
        sql += tableUser + "p_" + productID + "_RESULT r ";
        sql += "where p.par_cd = s.par_cd ";
        sql += "and s.ent_id = pe.ent_id ";
        sql += "and r.serie_id = s.serie_id ";
        sql += "and pe.prog_cd = '" + program + "' ";
        sql += "group by (p.par_cd) ";
        return this.executeQuery(sql);
    }

    /**
     * The returned statement keeps its connection open so it can be executed once per feature; the
     * caller owns it and must close statement and connection. On a prepare failure the connection
     * is closed and null is returned.
     */
    public PreparedStatement prepareStatementGetLightFeature() throws SQLException {
        PreparedStatement preparedStatementGetLightFeature = null;

        String sql = "";
        sql += "Select distinct(e.ent_id * 10e" + StorageUnitSurvalManager.ID_EXPOSANT + " + s.matrix_id) as " + FEATURE_ID + ", ";
        sql += "e.ent_nm as " + FEATURE_NAME + ", ";
        sql += "m.matrix_nm as " + MATRIX_NM + ", ";
        sql += "m.matrix_dc as " + MATRIX_DC + ", ";
        // Longitude and latitude come from the x and y of the Oracle Spatial point stored in
        // ent_position.
        sql += "ep.ent_position.sdo_point.x as " + FEATURE_LON + ", ";
        sql += "ep.ent_position.sdo_point.y as " + FEATURE_LAT + " ";
        sql += "FROM " + tableUser + "p_" + productID + "_entity e, ";
        sql += tableUser + "p_" + productID + "_serie s, ";
        sql += tableUser + "p_" + productID + "_entity_point ep, ";
        sql += tableUser + "p_" + productID + "_matrix m ";
        sql += "where e.ent_id = s.ent_id ";
        sql += "and e.ent_id = ep.ent_id ";
        sql += "and s.matrix_id = m.matrix_id ";
        // The only placeholder is the composite feature id, compared after the database computes
        // it from ent_id and matrix_id.
        sql += "and e.ent_id* 10e" + StorageUnitSurvalManager.ID_EXPOSANT + " + s.matrix_id = ?";

        Connection connection = getConnection();
        try {
            preparedStatementGetLightFeature = connection.prepareStatement(sql);
        } catch (SQLException e) {
            closeConnection(connection);
            logger.error("error when prepare statement for light feature");
            e.printStackTrace();
        }
        return preparedStatementGetLightFeature;
    }

    /**
     * Binds the feature id as a string to placeholder 1 and runs the prepared light-feature query;
     * returns null if that fails, and the caller must close the returned result set.
     */
    public ResultSet getLightFeature(String featureId, PreparedStatement preparedStatementGetLightFeature) {
        ResultSet result = null;

        try {
            preparedStatementGetLightFeature.setString(1, featureId);
            result = preparedStatementGetLightFeature.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("error when execute statement for light feature for feature id=" + featureId);
        }
        return result;
    }

    /**
     * Returns the composite ids of features matching all criteria, built as three nested queries:
     * the innermost emits one row per result with a column val_m per measured parameter, non-null
     * only when the result passes that parameter's tests; the middle groups by entity and matrix
     * (and date when a temporal criterion exists) taking max_m per column; the outer keeps groups
     * where every max_m is non-null and rebuilds the composite id. The values list is filled in
     * the same order as placeholders are written, so any reordering of appends must move both.
     */
    protected List<Map<String, Object>> getFeaturesIdFromCriteria(List<String> idCriteria,
                                                                  List<CriteriaSetVO> spatioTemporalCriteriaList,
                                                                  List<CriteriaSetVO> valuesMeasuresCriteriaList,
                                                                  String FEATURE_TYPE) {
        Map<String, List<CriteriaSetVO>> measureCriteriaShortNames = new HashMap<String, List<CriteriaSetVO>>();

        CriteriaSetVO idcriteriaSetVO = null;

        CriteriaSetVO platformCodecriteriaSetVO = null;

        CriteriaSetVO phenomenonListCriteriaSetVO = null;

        // sort the criteria: id, platform code, phenomenon list, or measure criteria grouped by short name
        for (CriteriaSetVO valueMeasureCriteria : valuesMeasuresCriteriaList) {
            String criteriaShortName = CodeVO.getCriteriaShortName(valueMeasureCriteria.getCriteriaName());
            if (criteriaShortName.equals("id")) {
                idcriteriaSetVO = valueMeasureCriteria;
            } else if (valueMeasureCriteria.getCriteriaName().equals("feature.platform_number")) {
                platformCodecriteriaSetVO = valueMeasureCriteria;
            } else if (valueMeasureCriteria.getCriteriaName().equals("feature.phenomenon_list")) {
                phenomenonListCriteriaSetVO = valueMeasureCriteria;
            } else {
                List<CriteriaSetVO> criteriaSetVOList;
                if (!measureCriteriaShortNames.keySet().contains(criteriaShortName)) {
                    criteriaSetVOList = new ArrayList<CriteriaSetVO>();
                } else {
                    criteriaSetVOList = measureCriteriaShortNames.get(criteriaShortName);
                }
                criteriaSetVOList.add(valueMeasureCriteria);
                measureCriteriaShortNames.put(criteriaShortName, criteriaSetVOList);
            }
        }

        // These flags only decide whether the date column and the entity-point table are added;
        // the filters themselves are written further down from the same list.
        boolean hasXCriteria = containsSpatioTemporalCriteria(spatioTemporalCriteriaList, CodeVO.spatioTempCode.x, FEATURE_TYPE);
        boolean hasYCriteria = containsSpatioTemporalCriteria(spatioTemporalCriteriaList, CodeVO.spatioTempCode.y, FEATURE_TYPE);
        boolean hasTCriteria = containsSpatioTemporalCriteria(spatioTemporalCriteriaList, CodeVO.spatioTempCode.t, FEATURE_TYPE);

        // The position m of a short name in this list names its columns val_m and max_m, so the
        // list must not change between the three loops that use m.
        List<String> measureShortNames = new ArrayList<String>(measureCriteriaShortNames.keySet());
        List<Object> values = new ArrayList<Object>();

        StringBuffer sqlBuf = new StringBuffer();

        // retreive the aggregate sql query
        sqlBuf.append("select distinct " + FEATURE_ID + "* 10e" + StorageUnitSurvalManager.ID_EXPOSANT + " + " + MATRIX_ID + " as " + FEATURE_ID + " from ( ");
        // retreive the  sql query
        sqlBuf.append("select " + FEATURE_ID + ", " + MATRIX_ID);
        // add the max values for measures criterias
        for (int m = 0; m < measureShortNames.size(); m++) {
            sqlBuf.append(", max(val_" + m + ") as max_" + m);
        }
        // add date field is temporal criteria is present
        if (hasTCriteria) {
            sqlBuf.append(", dat ");
        }

        // get the records according to the wished measurements
        sqlBuf.append(" from ( Select distinct r.ent_id as " + FEATURE_ID + ", r.matrix_id as " + MATRIX_ID);
        // add date field is temporal criteria is present
        if (hasTCriteria) {
            sqlBuf.append(", r.result_dt as dat ");
        }

        // for each measure criteria, set a case value according to the criteria
        for (int m = 0; m < measureShortNames.size(); m++) {
            String measureCriteriaShortName = measureShortNames.get(m);
            // These placeholders sit in the select clause, so their values are added before any of
            // the where-clause values.
            sqlBuf.append(", case when r.par_cd = ? ");
            values.add(measureCriteriaShortName);
            List<CriteriaSetVO> criteriaSetVOList = measureCriteriaShortNames.get(measureCriteriaShortName);
            // for each criteria  measure, add the criteria match as "and" statement
            for (CriteriaSetVO criteriaSetVO : criteriaSetVOList) {
                // if different of EQUAL and NOT_EQUAL, get the subperior inferior if it doesn't match
                if (!(criteriaSetVO.getOperator() == Operator.EQUAL || criteriaSetVO.getOperator() == Operator.NOT_EQUAL)) {
                    sqlBuf.append("and (r.result_value " + criteriaSetVO.getOperator().getSYMBOL() + "? ");
                    // Criterion values are bound as strings, leaving the conversion to number to
                    // the database.
                    values.add(String.valueOf(criteriaSetVO.getValue()));
                    sqlBuf.append("or (");
                    if (criteriaSetVO.getOperator() == Operator.LESS || criteriaSetVO.getOperator() == Operator.LESS_EQUAL) {
                        sqlBuf.append("select max(r1.result_value) ");
                    } else {
                        sqlBuf.append("select min(r1.result_value) ");
                    }
                    sqlBuf.append("from " + tableUser + "p_" + productID + "_result r1 ");
                    sqlBuf.append("where r1.serie_id=r.serie_id  )" + criteriaSetVO.getOperator().getSYMBOL() + " r.result_value ) ");
                } else {
                    Object criteriaValue = criteriaSetVO.getValue();
                    sqlBuf.append("and r.result_value" + criteriaSetVO.getOperator().getSYMBOL() + "? ");
                    values.add(String.valueOf(criteriaValue));
                }
            }
            sqlBuf.append("then result_value else null end as val_" + m + " ");
        }

        sqlBuf.append(" from " + tableUser + "p_" + productID + "_entity e, " + tableUser + "p_" + productID + "_prog_ent pe, " + tableUser + "p_" + productID + "_result r, " + tableUser + "p_" + productID + "_serie s ");

        // The entity-point table is joined here only when an x or y criterion exists, matching the
        // addEntityPointJoin condition below since both use the same name test.
        if (hasXCriteria || hasYCriteria) {
            sqlBuf.append(", " + tableUser + "p_" + productID + "_entity_point ep ");
        }

        // verify the prog and entity 
        sqlBuf.append("where e.ent_id = pe.ent_id and pe.prog_cd = '" + program + "' ");
        sqlBuf.append("and r.ent_id = e.ent_id ");
        sqlBuf.append("and s.ent_id = e.ent_id ");
        sqlBuf.append("and r.matrix_id is not null ");

        // add id criteria
        if (idcriteriaSetVO != null) {
            // The id criterion uses its own operator against the composite id, whereas idCriteria
            // at the end is an IN list.
            sqlBuf.append("and r.ent_id * 10e" + StorageUnitSurvalManager.ID_EXPOSANT + " + r.matrix_id " + idcriteriaSetVO.getOperator().getSYMBOL() + "? ");
            values.add(idcriteriaSetVO.getValue());
        }

        // add platform code filte
        if (platformCodecriteriaSetVO != null) {
            String platformCodecriteriaValue = (String) platformCodecriteriaSetVO.getValue();
            sqlBuf.append("and e.ent_nm" + platformCodecriteriaSetVO.getOperator().getSYMBOL() + "? ");
            values.add(platformCodecriteriaValue);
        }

        // add phenomenom list filter
        if (phenomenonListCriteriaSetVO != null) {
            String phenomenonListCriteriaValue = (String) phenomenonListCriteriaSetVO.getValue();
            // The limit -1 keeps trailing empty strings, so "A;B;" yields three placeholders bound
            // to A, B and an empty string.
            String[] phenomenonCodes = phenomenonListCriteriaValue.split(";", -1);
            sqlBuf.append("and r.PAR_CD in (");
            for (int i = 0; i < phenomenonCodes.length; i++) {
                sqlBuf.append(i == 0 ? "?" : ",?");
                values.add(phenomenonCodes[i]);
            }
            sqlBuf.append(") ");
        }

        // is spatiotemporal criterias are present, add spatiotemporal criteria to the where statement
        if (!spatioTemporalCriteriaList.isEmpty()) {
            boolean addEntityPointJoin = false;
            for (CriteriaSetVO sptCriteria : spatioTemporalCriteriaList) {
                if (sptCriteria.getCriteriaName().contains(CodeVO.spatioTempCode.x.getCriteriaName(FEATURE_TYPE))) {
                    addEntityPointJoin = true;
                    sqlBuf.append("and ep.ent_position.sdo_point.x " + sptCriteria.getOperator().getSYMBOL() + "? ");
                    values.add(sptCriteria.getValue());
                }
                if (sptCriteria.getCriteriaName().contains(CodeVO.spatioTempCode.y.getCriteriaName(FEATURE_TYPE))) {
                    addEntityPointJoin = true;
                    sqlBuf.append("and ep.ent_position.sdo_point.y " + sptCriteria.getOperator().getSYMBOL() + "? ");
                    values.add(sptCriteria.getValue());
                }
                if (sptCriteria.getCriteriaName().contains(CodeVO.spatioTempCode.t.getCriteriaName(FEATURE_TYPE))) {
                    // The temporal value is epoch milliseconds, formatted in GMT and parsed back
                    // by to_date; 0 becomes "1970-01-01 00:00:00".
                    Timestamp date = new Timestamp(((Number) sptCriteria.getValue()).longValue());
                    // A new formatter per criterion, since SimpleDateFormat instances are not
                    // thread-safe to share.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String sqlDateString = simpleDateFormat.format(date);
                    sqlBuf.append("and  r.result_dt " + sptCriteria.getOperator().getSYMBOL() + " to_date(?, '" + SQL_DATE_FORMAT + "') ");
                    values.add(sqlDateString);
                }
            }

            // add the join for the geographic request
            if (addEntityPointJoin) {
                sqlBuf.append("and ep.ent_id = e.ent_id ");
            }

        }

        sqlBuf.append(") q ");

        // add the where clausl for all the measure not null
        boolean first = true;

        // The middle query drops rows where no measured parameter matched; with no measure
        // criteria no where clause is written and every row is grouped.
        for (int m = 0; m < measureShortNames.size(); m++) {
            if (first) {
                sqlBuf.append("where ");
                first = false;
            } else {
                sqlBuf.append("or ");
            }
            sqlBuf.append("q.val_" + m + " is not null ");
        }
        sqlBuf.append("group by " + FEATURE_ID + ", " + MATRIX_ID);

        // add date field is temporal criteria is present
        if (hasTCriteria) {
            sqlBuf.append(" ,dat ");
        }

        sqlBuf.append(") qr ");
        sqlBuf.append("where 1=1 ");
        // add the where clausl for all the measure not null
        for (int m = 0; m < measureShortNames.size(); m++) {
            sqlBuf.append("and  qr.max_" + m + " is not null ");
        }

        // Empty idCriteria adds no filter; otherwise one placeholder per id, for example three ids
        // give in (?, ?, ?).
        if (!idCriteria.isEmpty()) {
            sqlBuf.append("and FEATURE_ID * 10e" + StorageUnitSurvalManager.ID_EXPOSANT + " + MATRIX_ID in (?");
            values.add(idCriteria.get(0));
            for (int i = 1; i < idCriteria.size(); i++) {
                sqlBuf.append(", ?");
                values.add(idCriteria.get(i));
            }
            sqlBuf.append(" ) ");
        }

        return executeQuery(sqlBuf.toString(), values);
    }

    /**
     * @return true if one of the spatiotemporal criteria applies to the given axis
     */
    private boolean containsSpatioTemporalCriteria(List<CriteriaSetVO> spatioTemporalCriteriaList, CodeVO.spatioTempCode code, String FEATURE_TYPE) {
        if (!spatioTemporalCriteriaList.isEmpty()) {
            for (CriteriaSetVO spatiotemporalCriteria : spatioTemporalCriteriaList) {
                if (spatiotemporalCriteria.getCriteriaName().contains(code.getCriteriaName(FEATURE_TYPE))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binds the feature id at index 1, then binds each temporal criterion at the index recorded
     * while the statement was prepared, converting its value to milliseconds through a double.
     * Entries that are not temporal criteria are only logged and left unbound. Returns null when
     * binding or execution fails; the caller closes the result set.
     */
    public ResultSet getRecords(List<String> criteriaNamesList, String featureId, List<CriteriaSetVO> valuesMeasuresCriteriaList,
                                List<CriteriaSetVO> spatioTemporalCriteriaList, String FEATURE_TYPE,
                                PreparedStatement preparedStatementGetFeatureWithRecords) {
        ResultSet result = null;

        try {
            preparedStatementGetFeatureWithRecords.setString(1, featureId);
            // Relies on the map filled by the latest prepareStatementGetFeatureWithRecords on this
            // instance, so that call must come first and the map must not be reset before this
            // one.
            for (int key : getFeatureWithRecordsValuesMap.keySet()) {
                Object criterion = getFeatureWithRecordsValuesMap.get(key);
                if (criterion instanceof CriteriaSetVO && ((CriteriaSetVO) criterion).getCriteriaName().contains(CodeVO.spatioTempCode.t.getCriteriaName(FEATURE_TYPE))) {
                    Double val = Double.parseDouble(((CriteriaSetVO) criterion).getValue().toString());
                    preparedStatementGetFeatureWithRecords.setTimestamp(key, new Timestamp(new Double(val).longValue()));
                } else {
                    logger.error("error on criterion for request getMeasures");
                }
            }
            logger.debug(preparedStatementGetFeatureWithRecords.toString());
            result = preparedStatementGetFeatureWithRecords.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("error when execute statement for light records for feature id=" + featureId);
        }
        return result;
    }

    /**
     * Replaces the placeholder map so indexes from a previously prepared record statement are not
     * bound into the next one; call it before preparing a new statement.
     */
    public void reinitQuery() {
        this.getFeatureWithRecordsValuesMap = new HashMap<Integer, Object>();
    }

    /**
     * Builds one row per measurement date for a single feature, with a value column and a
     * doubtful-flag column per selected phenomenon, ordered by date. Only placeholder 1 (feature
     * id) and temporal placeholders are left open; their indexes are stored in the shared map for
     * getRecords. The statement keeps its connection open for repeated use and the caller must
     * close both; on a prepare failure the connection is closed and null is returned.
     */
    public PreparedStatement prepareStatementGetFeatureWithRecords(String FEATURE_TYPE, List<String> selectedParametersCriteria,
                                                                   List<CriteriaSetVO> spatiotemporalCriteria, List<CriteriaSetVO> valuesMeasuresCriteria) throws SQLException {
        PreparedStatement preparedStatementGetFeatureWithRecords = null;

        int statementValuesCpt = 1;
        List<String> selectedPhenomenonShortNames = new ArrayList<String>();
        for (String criteriaName : selectedParametersCriteria) {
            String criteriaShortName = CodeVO.getCriteriaShortName(criteriaName);
            // Only record-value criteria other than id and spatiotemporal ones become phenomenon
            // columns.
            if (!criteriaShortName.equals("id") && !CodeVO.isSpatioTemporalCriteriaName(criteriaName) && CodeVO.isRecordValueType(criteriaName)) {
                selectedPhenomenonShortNames.add(criteriaShortName);
            }
        }

        StringBuffer sqlBuf = new StringBuffer();
        sqlBuf.append("select * from ( ");
        // retreive the aggregate sql query

        sqlBuf.append("select dat as " + MEASURE_DATE + " ");
        // add the max values for measures criterias
        for (String sShortName : selectedPhenomenonShortNames) {
            // The max over each date group merges the rows of different parameters, where all but
            // one CASE column is null, into a single row per date.
            sqlBuf.append(", max(val_" + sShortName + ") as " + MEASURE_VALUE_PREFIX + sShortName + ", ");
            sqlBuf.append("max(qual_" + sShortName + ") as " + MEASURE_QUALITY_FLAG_PREFIX + sShortName + " ");
        }
        sqlBuf.append("FROM ( Select distinct  r.result_dt as dat ");

        for (String shortName : selectedPhenomenonShortNames) {
            // Short names are written into the SQL as quoted literals rather than bound, so they
            // add no placeholders to count.
            String sqlCase = ", case when r.par_cd = '" + shortName + "' ";
            sqlBuf.append(sqlCase);
            sqlBuf.append("then result_value else null end as val_" + shortName + " ");
            sqlBuf.append(sqlCase);
            sqlBuf.append("then result_doubtful else null end as qual_" + shortName + " ");
        }

        sqlBuf.append("from " + tableUser + "p_" + productID + "_entity e, " + tableUser + "p_" + productID + "_prog_ent pe, " + tableUser + "p_" + productID + "_result r ");
        // restrict to the requested feature
        sqlBuf.append("where r.ent_id = e.ent_id and r.ent_id * 10e" + StorageUnitSurvalManager.ID_EXPOSANT + " +  r.matrix_id = " + "?" + " ");

        // if spatiotemporal criteria are present, add spatiotemporal criteria to the where statement
        if (!spatiotemporalCriteria.isEmpty()) {
            for (CriteriaSetVO spatiotemporalCriterion : spatiotemporalCriteria) {
                if (spatiotemporalCriterion.getCriteriaName().contains(CodeVO.spatioTempCode.t.getCriteriaName(FEATURE_TYPE))) {
                    sqlBuf.append("and  r.result_dt " + spatiotemporalCriterion.getOperator().getSYMBOL() + "?" + " ");
                    // The counter is increased before storing, so the first temporal criterion
                    // gets index 2, the second index 3, and so on, matching their order in the
                    // text.
                    statementValuesCpt++;
                    this.getFeatureWithRecordsValuesMap.put(statementValuesCpt, spatiotemporalCriterion);
                }
            }
        }

        sqlBuf.append(") q ");

        // add the where clausl for all the measure not null
        boolean first = true;

        for (String shortName : selectedPhenomenonShortNames) {
            if (first) {
                sqlBuf.append("where (");
                first = false;
            } else {
                sqlBuf.append("or ");
            }
            sqlBuf.append("q.val_" + shortName + " is not null ");
        }

        // With no selected phenomena the clause is just "where dat is not null"; otherwise the
        // parenthesised OR list is closed and joined with that test by and.
        if (first) {
            sqlBuf.append("where ");
            first = false;
        } else {
            sqlBuf.append(") and ");
        }
        sqlBuf.append(" dat is not null group by dat order by dat");

        sqlBuf.append(") qe ");

        Connection connection = getConnection();
        try {
            preparedStatementGetFeatureWithRecords = connection.prepareStatement(sqlBuf.toString());
            logger.debug("preparedStatementGetFeatureWithRecords : " + sqlBuf);
        } catch (SQLException e) {
            closeConnection(connection);
            e.printStackTrace();
            logger.error("error when prepare statement for records");
        }
        return preparedStatementGetFeatureWithRecords;
    }

    /**
     * The axis is concatenated into the column path, so it must be x or y to name a coordinate of
     * the point. A null featureId gives the range over the whole program; the aggregate returns
     * one row even when nothing matches, with null bounds.
     */
    protected Map<String, Object> getSpatioRanges(String featureId, String axis) {
        String sql = "select  min( ep.ent_position.sdo_point." + axis + ") as " + RANGE_MIN + ", ";
        sql += "max( ep.ent_position.sdo_point." + axis + ") as " + RANGE_MAX + " ";
        sql += "FROM " + tableUser + "p_" + productID + "_entity_point ep, ";
        sql += tableUser + "p_" + productID + "_serie s, ";
        sql += tableUser + "p_" + productID + "_prog_ent pe ";
        sql += "where s.ent_id = pe.ent_id ";
        sql += "and pe.ent_id = ep.ent_id ";
        sql += "and pe.prog_cd = '" + program + "' ";
        List<Object> values = new ArrayList<Object>();
        if (featureId != null) {
            sql += "and pe.ent_id * 10e" + StorageUnitSurvalManager.ID_EXPOSANT + " +  s.matrix_id = ?";
            values.add(featureId);

        }
        return this.executeQuery(sql, values).get(0);
    }

    /**
     * Earliest series start and latest series end for the program, or for one composite feature id
     * when given; get(0) holds because the aggregate always yields one row.
     */
    protected Map<String, Object> getTemporalRanges(String featureId) {
        String sql = "select  min( s.serie_start_dt) as " + RANGE_MIN + ", ";
        sql += "max( s.serie_end_dt) as " + RANGE_MAX + " ";
        sql += "FROM " + tableUser + "p_" + productID + "_serie s, ";
        sql += tableUser + "p_" + productID + "_prog_ent pe ";
        sql += "where s.ent_id = pe.ent_id ";
        sql += "and pe.prog_cd = '" + program + "' ";
        List<Object> values = new ArrayList<Object>();
        if (featureId != null) {
            sql += "and pe.ent_id * 10e" + StorageUnitSurvalManager.ID_EXPOSANT + " +  s.matrix_id = ?";
            values.add(featureId);

        }
        return this.executeQuery(sql, values).get(0);
    }

    /**
     * Distinct entity names having at least one series whose parameter exists in the parameter
     * table, limited to entities enrolled in the program.
     */
    protected List<Map<String, Object>> getPlatforms() {
        String sql = "Select distinct(e.ent_nm) as " + FEATURE_NAME + " ";
        sql += "FROM " + tableUser + "p_" + productID + "_entity e, ";
        sql += tableUser + "p_" + productID + "_parameter p, ";
        sql += tableUser + "p_" + productID + "_serie s, ";
        sql += tableUser + "p_" + productID + "_prog_ent pe ";
        sql += "where p.par_cd = s.par_cd ";
        sql += "and e.ent_id = s.ent_id ";
        sql += "and s.ent_id = pe.ent_id ";
        sql += "and pe.prog_cd = '" + program + "' ";
        return this.executeQuery(sql);
    }


}
