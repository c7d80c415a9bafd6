/*
 * Runs the SURVAL point-series bean end to end against an in-memory database loaded here. Setup
 * fills the schema's tables with entities, matrices, parameters, series and results, writes a JDBC
 * properties file, and writes a configuration with two datasets on program P1 that differ only in
 * accepted quality flags. It then starts once. Each test opens a session through the
 * SessionManager from ServiceLocator and collects all features keyed by id. It then checks which
 * series survive filtering by program, quality flag, id, time or parameter value, and how missing
 * steps are filled.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.lorlerex.oceanotron.Features;
import fr.lorlerex.oceanotron.Main;
import fr.lorlerex.oceanotron.ServiceLocator;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/** SURVAL point series from the start, on a database loaded through the Oracle stand-in. */
public class SurvalRDBMSToPointSeriesTest {

    /**
     * The class rule keeps the configuration folder alive for every test of the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same URL is written into jdbc.properties, so the application reads the tables loaded
     * here.
     */
    private static final String URL = "jdbc:oracle:hsqldb:mem:survaltest";

    /**
     * The driver is loaded first, then the schema and rows, then the configuration files;
     * Main.start runs last, once everything it reads exists.
     */
    @BeforeClass
    public static void loadDatabaseAndStart() throws Exception {
        // Loading the driver class runs its static initialiser so that DriverManager can resolve
        // the URL.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        String schema;
        try (InputStream in = SurvalRDBMSToPointSeriesTest.class.getResourceAsStream("/surval/surval-schema.sql")) {
            // Whole-line "--" comments are removed, using multiline mode, before the split on ';',
            // so a semicolon inside a comment cannot cut a statement. The product placeholder
            // becomes "t", matching the datasets' PRODUCT_ID, so the tables are named p_t_....
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").replace("*{PRODUCT_ID}", "t");
        }
        // Splitting on ';' leaves a blank piece after the last statement; such pieces are skipped
        // in the loop below.
        List<String> sql = new ArrayList<>(Arrays.asList(schema.split(";")));
        // Program P1 holds entities 1 (North) and 2 (South), and P2 holds entity 3. Only the 99
        // result of series 1 has flag '1'; every other result has '0'. The Acid parameter name
        // contains the letters "id", which the last test relies on.
        Collections.addAll(sql,
                "INSERT INTO p_t_prog_ent VALUES ('P1', 1), ('P1', 2), ('P2', 3)",
                "INSERT INTO p_t_entity VALUES (1, 'North'), (2, 'South'), (3, 'Elsewhere')",
                "INSERT INTO p_t_entity_point VALUES (1, -4.5, 48.3), (2, -1.25, 46.1), (3, 2, 51)",
                "INSERT INTO p_t_matrix VALUES (1, 'WATER', 'Water'), (2, 'SEDIMENT', 'Sediment')",
                "INSERT INTO p_t_parameter VALUES ('TEMP', 'Temperature', 'degC'), ('SALI', 'Salinity', 'psu'), ('Acid', 'Acidity', '1')",
                "INSERT INTO p_t_serie VALUES (1, 1, 1, 'TEMP', '2020-01-10 00:00:00', '2020-03-10 00:00:00'),"
                        + " (2, 1, 1, 'SALI', '2020-01-10 00:00:00', '2020-01-10 00:00:00'), (3, 1, 2, 'TEMP', '2020-01-15 00:00:00', '2020-01-15 00:00:00'),"
                        + " (4, 2, 1, 'TEMP', '2020-01-20 00:00:00', '2020-03-20 00:00:00'), (5, 3, 1, 'TEMP', '2020-01-10 00:00:00', '2020-01-10 00:00:00'),"
                        + " (6, 2, 1, 'Acid', '2020-01-20 00:00:00', '2020-01-20 00:00:00')",
                "INSERT INTO p_t_result VALUES (1, 1, 1, 'TEMP', '2020-01-10 09:30:00', 12.5, '0'), (1, 1, 1, 'TEMP', '2020-02-10 10:00:00', 13, '0'),"
                        + " (1, 1, 1, 'TEMP', '2020-03-10 10:00:00', 99, '1'), (2, 1, 1, 'SALI', '2020-01-10 09:30:00', 35.5, '0'),"
                        + " (3, 1, 2, 'TEMP', '2020-01-15 11:00:00', 8, '0'), (4, 2, 1, 'TEMP', '2020-01-20 08:00:00', 11, '0'),"
                        + " (4, 2, 1, 'TEMP', '2020-03-20 08:00:00', 12, '0'), (5, 3, 1, 'TEMP', '2020-01-10 12:00:00', 10, '0'),"
                        + " (6, 2, 1, 'Acid', '2020-01-20 08:00:00', 7, '0')");
        // The statement and the connection are closed in reverse order when the loading is done.
        try (Connection connection = DriverManager.getConnection(URL, "sa", ""); Statement statement = connection.createStatement()) {
            for (String statementSql : sql) {
                if (!statementSql.isBlank()) {
                    statement.execute(statementSql);
                }
            }
        }
        File conf = tmp.newFolder("conf");
        // The "db/" prefix of each key matches the DATASOURCE value 'db' given in each dataset.
        Files.write(new File(conf, "jdbc.properties").toPath(), Arrays.asList("db/type=javax.sql.DataSource",
                "db/driver=oracle.jdbc.driver.OracleDriver", "db/url=" + URL, "db/user=sa", "db/password="));
        // Dataset surval accepts flag 0 only, while survalAllFlags accepts 0 and 1.
        Files.write(new File(conf, "oceanotron-config.xml").toPath(), Arrays.asList("<oceanotron-config>",
                dataSet("surval", "0"), dataSet("survalAllFlags", "0,1"), "</oceanotron-config>"));
        Main.start(conf.getPath());
    }

    private static String dataSet(String id, String flags) {
        return "<dataset id='" + id + "' type='STORED' bean='SurvalRDBMSToPointSeries'><parameter name='DATASOURCE' value='db'/>"
                + "<parameter name='PRODUCT_ID' value='t'/><parameter name='PROGRAM' value='P1'/>"
                + "<parameter name='DISSEMINATED_QCFLAG' value='" + flags + "'/></dataset>";
    }

    /**
     * A TreeMap sorts features by id, so tests can compare the key set with an ordered list; a
     * repeated id would replace the earlier feature.
     */
    private static Map<String, AbstractFeature> run(String dataSetId, QueryVO query) throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        sessionManager.init(query, dataSetId);
        Map<String, AbstractFeature> features = new TreeMap<>();
        for (AbstractFeature feature : Features.<AbstractFeature>collect(sessionManager)) {
            features.put(feature.getId(), feature);
        }
        return features;
    }

    /**
     * Returns the raw measure values of one parameter in step order, NaN included.
     */
    private static List<Object> values(AbstractFeature feature, String parameter) {
        List<Object> values = new ArrayList<>();
        for (MeasureVO measure : feature.getRecordVOs().get(parameter).getMeasureVOs()) {
            values.add(measure.getValue());
        }
        return values;
    }

    @Test
    public void jobReturnsThePointSeriesWithTheirValuesAndDropsTheFlaggedResult() throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        sessionManager.init(new QueryVO(), "surval");
        // The platforms are only North and South because entity 3 belongs to program P2, not P1.
        assertEquals(Arrays.asList("North", "South"), sessionManager.getDataSetMetadata().getPlatforms());
        Map<String, AbstractFeature> features = run("surval", new QueryVO());
        // The ids follow the expected features: series 1 and 2 (same entity and matrix) share
        // 10000001, series 3 (entity 1, matrix 2) is 10000002, and South's series form 20000001.
        assertEquals(Arrays.asList("10000001", "10000002", "20000001"), new ArrayList<>(features.keySet()));
        AbstractFeature north = features.get("10000001");
        assertEquals("North", north.getPlatformCode());
        // The 99 result is flagged '1', which dataset surval does not accept, so North's TEMP
        // keeps two values.
        assertEquals(Arrays.asList(12.5, 13.0), values(north, "TEMP"));
        // North's feature has two time steps, but SALI has a result only at the first, so its
        // second slot is NaN.
        assertEquals(Arrays.asList(35.5, Double.NaN), values(north, "SALI"));
        assertEquals(Arrays.asList(11.0, 12.0), values(features.get("20000001"), "TEMP"));
    }

    @Test
    public void qualityFlagRule() throws Exception {
        // With flags 0 and 1 accepted, the 99 result stays.
        assertEquals(Arrays.asList(12.5, 13.0, 99.0), values(run("survalAllFlags", new QueryVO()).get("10000001"), "TEMP"));
        QueryVO valueOnly = new QueryVO();
        valueOnly.getSelectedParametersCriteria().add("feature.record.TEMP.value");
        // Selecting only the TEMP value still applies the quality flag rule, so 99 stays out.
        assertEquals(Arrays.asList(12.5, 13.0), values(run("surval", valueOnly).get("10000001"), "TEMP"));
        // Reuses valueOnly and adds a time bound. North's only result in that range is the flagged
        // 99, so North disappears and only South remains.
        valueOnly.getSpatiotemporalCriteria().add(new CriteriaSetVO(null, "feature.record.t.value", Operator.GREATER_EQUAL,
                new DateTime("2020-03-01T00:00:00Z").getMillis()));
        assertEquals(Arrays.asList("20000001"), new ArrayList<>(run("surval", valueOnly).keySet()));
    }

    @Test
    public void idCriterionReturnsOnlyThatSeries() throws Exception {
        QueryVO query = new QueryVO();
        // An id criterion is given as a double; a string value such as "foo" makes the bean throw
        // SurvalRDBMSToPointSeriesException.
        query.getValuesMeasuresCriteria().add(new CriteriaSetVO(null, "feature.id", Operator.EQUAL, 10000002d));
        Map<String, AbstractFeature> features = run("surval", query);
        assertEquals(Arrays.asList("10000002"), new ArrayList<>(features.keySet()));
        assertEquals(Arrays.asList(8.0), values(features.get("10000002"), "TEMP"));
        QueryVO refused = new QueryVO();
        refused.getValuesMeasuresCriteria().add(new CriteriaSetVO(null, "feature.id", Operator.EQUAL, "foo"));
        assertThrows(SurvalRDBMSToPointSeriesException.class, () -> run("surval", refused));
    }

    @Test
    public void timeCriterionSkipsSeriesLeftWithoutDisseminatedResults() throws Exception {
        QueryVO query = new QueryVO();
        // After this bound, North keeps only the dropped 99 and 10000002 has no result, so both
        // series are skipped rather than returned empty.
        query.getSpatiotemporalCriteria().add(new CriteriaSetVO(null, "feature.record.t.value", Operator.GREATER_EQUAL,
                new DateTime("2020-03-01T00:00:00Z").getMillis()));
        Map<String, AbstractFeature> features = run("surval", query);
        assertEquals(Arrays.asList("20000001"), new ArrayList<>(features.keySet()));
        // South's later TEMP result is 12.0; its earlier one is cut by the bound.
        assertEquals(Arrays.asList(12.0), values(features.get("20000001"), "TEMP"));
    }

    @Test
    public void valueCriterionOnAParameterWhoseNameHoldsIdFiltersOnItsValues() throws Exception {
        QueryVO query = new QueryVO();
        // Acid 7 > 5 keeps South. The criterion must be read as a value criterion, not as an id
        // one, despite the "id" inside "Acid".
        query.getValuesMeasuresCriteria().add(new CriteriaSetVO(null, "feature.record.Acid.value", Operator.GREATER, 5d));
        Map<String, AbstractFeature> features = run("surval", query);
        assertEquals(Arrays.asList("20000001"), new ArrayList<>(features.keySet()));
        // South's feature also carries TEMP's second time step, where Acid has no result, hence
        // the trailing NaN.
        assertEquals(Arrays.asList(7.0, Double.NaN), values(features.get("20000001"), "Acid"));
    }
}
