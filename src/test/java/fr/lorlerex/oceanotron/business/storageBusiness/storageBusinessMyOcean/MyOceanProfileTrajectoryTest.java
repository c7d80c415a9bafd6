/*
 * Writes an index file and two generated NetCDF files, one holding two profiles and one a ship
 * track, sets up a profile dataset and a trajectory dataset over them, and starts the application
 * once. Tests either run the command-line entry Main.run and search its printed text, or build
 * queries with the static helpers of IndexedNetCDFFiles and check the features returned. Both
 * datasets read the same index and data folder and differ in FILES_FILTER. dataset builds its
 * paths from input, so it can only be called after writeInput has set it.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean;

import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.IndexedNetCDFFiles.criteria;
import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.IndexedNetCDFFiles.query;
import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.IndexedNetCDFFiles.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.Main;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.IndexedNetCDFFiles;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MyOcean profiles and trajectories read from an index file and the NetCDF files it lists. */
public class MyOceanProfileTrajectoryTest {

    /**
     * A class rule, so the configuration and input folders stay in place for every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The configuration folder, passed both to Main.start and to Main.run.
     */
    private static File folder;
    /**
     * Holds index.txt and the data folder; set in writeInput before any dataset element is built.
     */
    private static File input;

    /**
     * Builds one dataset element; extra is placed before the closing tag for bean-specific
     * parameters such as the trajectory splitting ones. DISSEMINATED_QCFLAG 1,2 lets measures
     * flagged 1 or 2 through, as the printed output checked below shows.
     */
    static String dataset(String id, String bean, String filter, String extra) {
        return "<dataset id=\"" + id + "\" type=\"STORED\" bean=\"" + bean + "\">\n"
                + "<parameter name=\"INDEX_FILE\" value=\"" + input + "/index.txt\"/>\n"
                + "<parameter name=\"ROOT_FOLDER\" value=\"" + input + "/data\"/>\n"
                + "<parameter name=\"FTP_FOLDER\" value=\"\"/>\n"
                + "<parameter name=\"FILES_FILTER\" value=\"" + filter + "\"/>\n"
                + "<parameter name=\"DISSEMINATED_PARAM\" value=\"TEMP\"/>\n"
                + "<parameter name=\"DISSEMINATED_QCFLAG\" value=\"1,2\"/>\n"
                + "<parameter name=\"EXTERNAL_DOCUMENTATION\" value=\"http://doc\"/>\n" + extra + "</dataset>\n";
    }

    @BeforeClass
    public static void writeInput() throws Exception {
        folder = tmp.newFolder("conf");
        input = tmp.newFolder("input");
        // Created inside input, matching the ROOT_FOLDER that dataset gives as input/data.
        File data = tmp.newFolder("input", "data");
        // two profiles of three levels; TEMP of level 2 of profile 0 has a bad flag, of profile 1 a fill value
        new IndexedNetCDFFiles(new File(data, "prof1.nc"), "OceanSITES profile data", "PROF1", 2, 3)
                .position(new double[] {20000, 20001.5}, new float[] {10, 40}, new float[] {-30, 5})
                .parameter("DEPH", "depth", "m", "TIME DEPTH", new float[][] {{0, 10, 20}, {5, 15, 25}},
                        new byte[][] {{1, 1, 1}, {1, 1, 1}})
                .parameter("TEMP", "sea_water_temperature", "degree_Celsius", "TIME DEPTH",
                        new float[][] {{20, 15, 10}, {18, 12, 99999}}, new byte[][] {{1, 1, 4}, {1, 2, 1}})
                .write();
        // one ship track, cut in two trajectories by a 10 day gap
        new IndexedNetCDFFiles(new File(data, "traj1.nc"), "OceanSITES trajectory data", "SHIP1", 4, 1)
                .position(new double[] {20000, 20000.1, 20000.2, 20010}, new float[] {40, 40.1f, 40.2f, 45},
                        new float[] {5, 5.1f, 5.2f, 8})
                .parameter("DEPH", "depth", "m", "TIME DEPTH", new float[][] {{2}, {2}, {2}, {3}},
                        new byte[][] {{1}, {1}, {1}, {1}})
                .parameter("TEMP", "sea_water_temperature", "degree_Celsius", "TIME DEPTH",
                        new float[][] {{14}, {15}, {16}, {20}}, new byte[][] {{1}, {1}, {1}, {1}})
                .write();
        // Lines starting with # are comments. Each row names a file relative to the data folder,
        // with its bounding box, time range and update date. The file names begin with prof and
        // traj, the two FILES_FILTER values used below.
        Files.write(new File(input, "index.txt").toPath(), ("# MyOcean catalogue\n"
                + "# CATALOG_ID,FILE_NAME,LAT_MIN,LAT_MAX,LON_MIN,LON_MAX,START,END,PROVIDER,DATE_UPDATE,DATA_MODE,PARAMETERS\n"
                + "MO,prof1.nc,10,40,-30,5,2004-10-04T00:00:00Z,2004-10-05T12:00:00Z,LAB,2020-01-01T00:00:00Z,R,TEMP TEMP_QC DEPH DEPH_QC\n"
                + "MO,traj1.nc,40,45,5,8,2004-10-04T00:00:00Z,2004-10-14T00:00:00Z,LAB,2020-01-01T00:00:00Z,R,TEMP TEMP_QC DEPH\n")
                .getBytes("UTF-8"));
        String properties = "";
        // Each bean needs its own thesaurus, quality protocol and phenomenon authority, keyed by
        // the bean name.
        for (String bean : new String[] {"MyOceanNetCDFToProfile", "MyOceanNetCDFToTrajectory"}) {
            properties += "<property name=\"" + bean + ".thesaurus\" value=\"CF\"/>\n<property name=\"" + bean
                    + ".qualityProtocol\" value=\"OceanSITES\"/>\n<property name=\"" + bean
                    + ".phenomenonAuthority\" value=\"CF\"/>\n";
        }
        // The data source name myocean passed to writeConfig matches
        // MyOceanDataBase.datasourceName, so jdbc.properties declares the in-memory source that
        // property names. Only the trajectory dataset gets TIME 24 and DISTANCE_ORTHO 100.
        IndexedNetCDFFiles.writeConfig(folder, "<property name=\"MyOceanDataBase.datasourceName\" value=\"myocean\"/>\n"
                + "<property name=\"HsqldbMethod\" value=\"MEMORY\"/>\n" + properties
                + dataset("moProfiles", "MyOceanNetCDFToProfile", "prof", "")
                + dataset("moTrajectories", "MyOceanNetCDFToTrajectory", "traj",
                        "<parameter name=\"TIME\" value=\"24\"/>\n<parameter name=\"DISTANCE_ORTHO\" value=\"100\"/>\n"),
                "myocean");
        Main.start(folder.getPath());
    }

    /**
     * Runs the command line into a UTF-8 buffer. An exit code other than 0 fails the test before
     * the text is read.
     */
    private static String print(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, Main.run(args, new PrintStream(out, true, "UTF-8")));
        return out.toString("UTF-8");
    }

    @Test
    public void printsProfilesFromTheStart() throws Exception {
        // The arguments are the configuration folder and the dataset id.
        String out = print(folder.getPath(), "moProfiles");
        // level 2 of profile 1 has a rejected flag (4), of profile 2 a fill value: neither is printed
        assertTrue(out, out.contains("-- feature 1, name: PROF1_20041004000000, platform: PROF1"));
        // 20000 days after 1950-01-01 is 2004-10-04T00:00Z. The location prints longitude then
        // latitude. The third level is missing because its TEMP flag 4 lies outside the
        // disseminated flags 1 and 2.
        assertTrue(out, out.contains("location: [-30.0, 10.0], time: 2004-10-04T00:00:00.000Z\nz [m] []: 0.0 10.0\n"
                + "sea_water_temperature [degree_Celsius] [TEMP.quality_flag]: 20.0[1.0] 15.0[1.0]\n"));
        // 20001.5 days gives 2004-10-05T12:00Z. TEMP 12.0 keeps flag 2, which is disseminated,
        // while the third level's 99999 fill value is not printed.
        assertTrue(out, out.contains("location: [5.0, 40.0], time: 2004-10-05T12:00:00.000Z\nz [m] []: 5.0 15.0\n"
                + "sea_water_temperature [degree_Celsius] [TEMP.quality_flag]: 18.0[1.0] 12.0[2.0]\n"));
    }

    @Test
    public void printsTrajectoriesFromTheStart() throws Exception {
        // Track times are 20000, 20000.1, 20000.2 and 20010 days. The 2.4 hour gaps stay within
        // TIME 24, while the 9.8 day gap starts a second trajectory.
        String out = print(folder.getPath(), "moTrajectories");
        // the 10 day gap cuts the track in two trajectories
        assertTrue(out, out.contains("-- feature 1, name: SHIP1_20041004000000"));
        // The first trajectory holds the first three positions, each printed as longitude,
        // latitude.
        assertTrue(out, out.contains("[5.0, 40.0] [5.1, 40.1] [5.2, 40.2]\n"));
        assertTrue(out, out.contains("sea_water_temperature [degree_Celsius] [TEMP.quality_flag]: 14.0[1.0] 15.0[1.0] 16.0[1.0]"));
        // The second trajectory starts at 20010 days, which is 2004-10-14T00:00Z and gives the
        // name suffix.
        assertTrue(out, out.contains("-- feature 2, name: SHIP1_20041014000000"));
        // dataset time range ends with the last date (TMAX seed), subsetted metadata keeps the values
        assertTrue(out, out.contains("spatio-temporal range T: 2004-10-04T00:00:00.000Z .. 2004-10-14T00:00:00.000Z"));
        // 1097712000000 ms is 12705 days after 1970-01-01, the same instant as 20010 days after
        // 1950-01-01, the last track time.
        assertTrue(out, out.contains("t.valid_max=1097712000000"));
        // The attribute must hold the number, not echo its own name as the value.
        assertFalse(out, out.contains("t.valid_max=t.valid_max"));
    }

    @Test
    public void boundingBoxAndTemperatureCriterionSelectLevels() throws Exception {
        // Profile 1 at longitude -30 and latitude 10 fails both bounds; profile 2 at 5 and 40
        // passes them.
        List<CriteriaSetVO> box = Arrays.asList(criteria("feature.x", Operator.GREATER_EQUAL, 0.0),
                criteria("feature.y", Operator.GREATER_EQUAL, 30.0));
        // Profile 2 answers temperatures 18 and 12, and only 18 passes TEMP > 13, so one feature
        // with one measure remains.
        List<AbstractFeature> features = run("moProfiles", query(Collections.<String>emptyList(),
                Collections.<String>emptyList(), box,
                Arrays.asList(criteria("feature.record.TEMP.value", Operator.GREATER, 13.0))));
        assertEquals(1, features.size());
        assertEquals("2", features.get(0).getId());
        assertEquals("[18.0]", values(features.get(0).getMeasures("sea_water_temperature")));
        // on trajectories, the box is applied to each position
        features = run("moTrajectories", query(Collections.<String>emptyList(), Collections.<String>emptyList(),
                Arrays.asList(criteria("feature.record.x.value", Operator.GREATER, 5.05)),
                Arrays.asList(criteria("feature.record.TEMP.value", Operator.LESS, 18.0))));
        // Longitudes 5.0, 5.1, 5.2 and 8.0 against x > 5.05 keep the last three positions. TEMP <
        // 18 then drops the 20 at longitude 8, which empties the second trajectory, leaving only
        // the first with 15 and 16.
        assertEquals(1, features.size());
        assertEquals("[15.0, 16.0]", values(features.get(0).getMeasures("sea_water_temperature")));
    }

    @Test
    public void featuresByIdAndTimeCriterion() throws Exception {
        // The first argument lists feature ids; asking for "2" returns only the profile the other
        // tests also see as "2".
        List<AbstractFeature> features = run("moProfiles", query(Arrays.asList("2"), Collections.<String>emptyList(),
                Collections.<CriteriaSetVO>emptyList(), Collections.<CriteriaSetVO>emptyList()));
        assertEquals(1, features.size());
        assertEquals("2", features.get(0).getId());
        // The bound 2004-10-10 is given in epoch milliseconds; only the second trajectory, at
        // 2004-10-14, lies after it.
        features = run("moTrajectories", query(Collections.<String>emptyList(), Collections.<String>emptyList(),
                Arrays.asList(criteria("feature.record.t.value", Operator.GREATER, new DateTime("2004-10-10T00:00:00Z").getMillis())),
                Collections.<CriteriaSetVO>emptyList()));
        assertEquals(1, features.size());
        assertEquals("SHIP1_20041014000000", features.get(0).getName());
    }

    @Test
    public void longitudeValueCriterionSelectsFeatures() throws Exception {
        // profile 1 lies at -30, profile 2 at 5; the track between 5 and 8
        List<AbstractFeature> features = run("moProfiles", query(Collections.<String>emptyList(),
                Collections.<String>emptyList(), Collections.<CriteriaSetVO>emptyList(),
                Arrays.asList(criteria("feature.x", Operator.GREATER_EQUAL, 0.0))));
        // The x bound given as a value criterion, the fourth query argument, also keeps only
        // profile 2.
        assertEquals(1, features.size());
        assertEquals("2", features.get(0).getId());
        features = run("moTrajectories", query(Collections.<String>emptyList(), Collections.<String>emptyList(),
                Collections.<CriteriaSetVO>emptyList(),
                Arrays.asList(criteria("feature.record.x.value", Operator.GREATER, 100.0))));
        // No track longitude exceeds 100, so no trajectory is answered at all.
        assertEquals(0, features.size());
    }

    /**
     * Each measure is cast to MeasureVO. The list's toString gives the form compared above, such
     * as [15.0, 16.0].
     */
    private static String values(RecordVO record) {
        List<Object> values = new ArrayList<Object>();
        for (Object measure : record.getMeasureVOs()) {
            values.add(((MeasureVO) measure).getValue());
        }
        return values.toString();
    }
}
