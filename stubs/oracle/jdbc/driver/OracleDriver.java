/*
 * STAND-IN for Oracle's JDBC driver and the Oracle (Spatial) database behind the SURVAL data source, which are not
 * served here. It hands every statement on to HSQLDB and adds only the Oracle behaviour the SURVAL storage unit relies on:
 * - <alias>.ent_position.sdo_point.x|y (any case) reads the plain columns <alias>.ent_position_x|y;
 * - 10e<N> literals become exact integers, so id arithmetic stays exact, as with Oracle's NUMBER;
 * - exact numerics come back as BigDecimal; DATE (held as TIMESTAMP) comes back as java.sql.Date with its time of day;
 * - result-set column names are the SQL aliases.
 * URL: jdbc:oracle:hsqldb:<the rest of an HSQLDB URL>, e.g. jdbc:oracle:hsqldb:mem:surval.
 * Schema in this plain column form: src/main/resources/surval/surval-schema.sql.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:hsqldb:";
    private static final Pattern SDO_POINT = Pattern.compile("(\\w+)\\.ent_position\\.sdo_point\\.([xy])\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPONENT = Pattern.compile("\\b\\d+e\\d+\\b", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties properties = new Properties();
        properties.putAll(info);
        properties.setProperty("get_column_name", "false"); // column names are the aliases
        return wrap(Connection.class, DriverManager.getConnection("jdbc:hsqldb:" + url.substring(PREFIX.length()), properties), null);
    }

    /** Rewrites the Oracle forms the SURVAL SQL uses into HSQLDB SQL on the plain columns. */
    static String toHsqldb(String sql) {
        Matcher m = EXPONENT.matcher(SDO_POINT.matcher(sql).replaceAll("$1.ent_position_$2"));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, new BigDecimal(m.group()).toBigIntegerExact().toString());
        }
        return m.appendTail(sb).toString();
    }

    /** Oracle's types: NUMBER as BigDecimal, DATE as java.sql.Date keeping the time of day. */
    static Object toOracle(Object value) {
        if (value instanceof Timestamp) {
            return new java.sql.Date(((Timestamp) value).getTime());
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof BigInteger) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    private static <T> T wrap(Class<T> type, Object target, Object connection) {
        return type.cast(Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (type == Connection.class && name.equals("prepareStatement")) {
                args[0] = toHsqldb((String) args[0]);
                return wrap(PreparedStatement.class, invoke(method, target, args), proxy);
            }
            if (type == PreparedStatement.class && name.equals("getConnection")) {
                return connection;
            }
            if (type == ResultSet.class && name.equals("getDate") && args.length == 1) {
                ResultSet rs = (ResultSet) target;
                return toOracle(args[0] instanceof String ? rs.getTimestamp((String) args[0]) : rs.getTimestamp((Integer) args[0]));
            }
            Object result = invoke(method, target, args);
            if (result instanceof ResultSet) {
                return wrap(ResultSet.class, result, connection);
            }
            return type == ResultSet.class && name.equals("getObject") && args.length == 1 ? toOracle(result) : result;
        }));
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
