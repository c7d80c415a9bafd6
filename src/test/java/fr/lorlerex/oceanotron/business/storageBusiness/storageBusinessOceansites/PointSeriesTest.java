/*
 * Checks that the OceanSITES and MyOcean point-series beans both split one mooring file into one
 * series per depth level. A class-level setup writes the same NetCDF mooring twice, under two
 * platform codes, each next to an index file in the layout its bean reads. It then writes a
 * configuration that declares one dataset per bean and starts the application once. Every test
 * loops over both dataset ids with identical expectations, so a gap between the beans fails for
 * one id only. Results come either from the text printed by Main.run or from the feature list
 * returned by IndexedNetCDFFiles.run.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites;

import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.IndexedNetCDFFiles.criteria;
import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.IndexedNetCDFFiles.query;
import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.IndexedNetCDFFiles.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.Main;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.IndexedNetCDFFiles;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** OceanSITES and MyOcean point series: one series per depth level of a mooring file. */
public class PointSeriesTest {

    /**
     * As a class rule, the folder lives for the whole class, so the files written in writeInput
     * stay until the last test has run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set in writeInput; printsBothBeansFromTheStart passes its path to Main.run as the
     * configuration folder.
     */
    private static File folder;

    /**
     * Grid rows are time steps and columns are depths, so the 1 m series reads 12, 13, 14 and the
     * 10 m series reads 10, 11, 9. The time values 20000 to 20002 are consecutive days, in the
     * units the printed time line shows.
     */
    private static void writeMooring(File file, String platform) throws Exception {
        // three days at two depths; the TEMP flag of day 3 at 1 m is the byte default fill (-127, no _FillValue)
        new IndexedNetCDFFiles(file, "OceanSITES time-series data", platform, 3, 2)
                .position(new double[] {20000, 20001, 20002}, new float[] {47, 47, 47}, new float[] {-5, -5, -5})
                .var("DEPTH", "DEPTH", new float[] {1, 10}, "units", "m", "standard_name", "depth")
                .parameter("TEMP", "sea_water_temperature", "degree_Celsius", "TIME DEPTH",
                        new float[][] {{12, 10}, {13, 11}, {14, 9}}, new byte[][] {{1, 1}, {1, 1}, {-127, 1}})
                .write();
    }

    /**
     * DISSEMINATED_QCFLAG "1,NaN" keeps values flagged 1 as well as values whose flag is missing.
     * The empty FTP_FOLDER and FILES_FILTER are still written as parameters.
     */
    private static String dataset(String id, String bean, String index, String root, String parameter) {
        return "<dataset id=\"" + id + "\" type=\"STORED\" bean=\"" + bean + "\">\n"
                + "<parameter name=\"INDEX_FILE\" value=\"" + index + "\"/>\n"
                + "<parameter name=\"ROOT_FOLDER\" value=\"" + root + "\"/>\n"
                + "<parameter name=\"FTP_FOLDER\" value=\"\"/>\n<parameter name=\"FILES_FILTER\" value=\"\"/>\n"
                + "<parameter name=\"DISSEMINATED_PARAM\" value=\"" + parameter + "\"/>\n"
                + "<parameter name=\"DISSEMINATED_QCFLAG\" value=\"1,NaN\"/>\n</dataset>\n";
    }

    /**
     * Order matters here: the data and index files must exist before Main.start reads the
     * configuration, so the start call comes last.
     */
    @BeforeClass
    public static void writeInput() throws Exception {
        folder = tmp.newFolder("conf");
        File os = tmp.newFolder("oceansites");
        File mo = tmp.newFolder("myocean");
        // Both moorings have the same content, so the two beans can be held to the same expected
        // values.
        writeMooring(new File(os, "OS_MOOR1.nc"), "MOOR1");
        writeMooring(new File(mo, "MO_MOOR2.nc"), "MOOR2");
        // After a comment line, a single comma-separated record names the file, its time and
        // position bounds and a depth range of 1 to 10. It lists the parameters by standard name.
        Files.write(new File(os, "index.txt").toPath(), ("# OceanSITES catalogue\n"
                + "OS_MOOR1.nc,2020-01-01T00:00:00Z,2004-10-04T00:00:00Z,2004-10-06T00:00:00Z,47,47,-5,-5,1,10,daily,1,"
                + "2020-01-01T00:00:00Z,2020-01-01T00:00:00Z,sea_water_temperature depth\n").getBytes("UTF-8"));
        // The MyOcean record uses another column order and lists parameters by variable name (TEMP
        // TEMP_QC). This is why moSeries disseminates "TEMP" while osSeries uses
        // sea_water_temperature.
        Files.write(new File(mo, "index.txt").toPath(), ("# MyOcean catalogue\n"
                + "MO,MO_MOOR2.nc,47,47,-5,-5,2004-10-04T00:00:00Z,2004-10-06T00:00:00Z,LAB,2020-01-01T00:00:00Z,R,TEMP TEMP_QC\n")
                .getBytes("UTF-8"));
        String properties = "";
        // Each bean gets the same three properties, with its bean name as the prefix.
        for (String bean : new String[] {"OceansitesNetCDFToPointSeries", "MyOceanNetCDFToPointSeries"}) {
            properties += "<property name=\"" + bean + ".thesaurus\" value=\"CF\"/>\n<property name=\"" + bean
                    + ".qualityProtocol\" value=\"OceanSITES\"/>\n<property name=\"" + bean
                    + ".phenomenonAuthority\" value=\"CF\"/>\n";
        }
        // The last two arguments repeat the datasource names that the properties above assign to
        // the two databases.
        IndexedNetCDFFiles.writeConfig(folder, "<property name=\"OceansitesDataBase.datasourceName\" value=\"oceansites\"/>\n"
                + "<property name=\"MyOceanDataBase.datasourceName\" value=\"myoceanps\"/>\n" + properties
                + dataset("osSeries", "OceansitesNetCDFToPointSeries", os + "/index.txt", os.getPath(), "sea_water_temperature")
                + dataset("moSeries", "MyOceanNetCDFToPointSeries", mo + "/index.txt", mo.getPath(), "TEMP"),
                "oceansites", "myoceanps");
        // The application is started once for the whole class; every test relies on this shared,
        // already-started state.
        Main.start(folder.getPath());
    }

    @Test
    public void printsBothBeansFromTheStart() throws Exception {
        for (String id : new String[] {"osSeries", "moSeries"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Exit code 0 is required. The asserted lines are fragments searched in the whole
            // output, so the order in which the two series print is not checked.
            assertEquals(0, Main.run(new String[] {folder.getPath(), id}, new PrintStream(out, true, "UTF-8")));
            String text = out.toString("UTF-8");
            // one series per depth (the 1-D DEPTH of the MyOcean file too); the TEMP flag left at the
            // byte default fill counts as NaN, which DISSEMINATED_QCFLAG accepts
            assertTrue(text, text.contains("location: [-5.0, 47.0], z: 1.0\n"));
            assertTrue(text, text.contains("location: [-5.0, 47.0], z: 10.0\n"));
            // Only the 1 m series carries the default-filled flag on its third step. Its 14.0
            // survives, shown with flag NaN, because NaN is among the disseminated flags.
            assertTrue(text, text.contains(
                    "sea_water_temperature [degree_Celsius] [TEMP.quality_flag]: 12.0[1.0] 13.0[1.0] 14.0[NaN]\n"));
            assertTrue(text, text.contains("time [days since 1950-01-01T00:00:00Z] []: 2004-10-04T00:00:00.000Z "
                    + "2004-10-05T00:00:00.000Z 2004-10-06T00:00:00.000Z\n"));
        }
    }

    /**
     * Two criteria combine here. Time on or after the second day keeps 2 of the 3 steps, and z > 5
     * drops the 1 m series. That leaves one series at z 10 with 2 times and 2 temperatures.
     */
    @Test
    public void timeCriterionCutsTheStepsAndZCriterionSelectsTheSeries() throws Exception {
        for (String id : new String[] {"osSeries", "moSeries"}) {
            // The time and z criteria go in the third argument and the fourth is left empty, while
            // the longitude test below uses the fourth.
            List<AbstractFeature> features = run(id, query(Collections.<String>emptyList(), Collections.<String>emptyList(),
                    Arrays.asList(criteria("feature.record.t.value", Operator.GREATER_EQUAL,
                            new DateTime("2004-10-05T00:00:00Z").getMillis()), criteria("feature.z", Operator.GREATER, 5.0)),
                    Collections.<CriteriaSetVO>emptyList()));
            assertEquals(1, features.size());
            OceanotronPointSeriesFeatureVO series = (OceanotronPointSeriesFeatureVO) features.get(0);
            assertEquals(10.0, series.getZ(), 0);
            assertEquals(2, series.getTimeValues().getMeasureVOs().size());
            assertEquals(2, series.getMeasures("sea_water_temperature").getMeasureVOs().size());
        }
    }

    @Test
    public void longitudeValueCriterionSelectsTheSeries() throws Exception {
        for (String id : new String[] {"osSeries", "moSeries"}) {
            // the mooring lies at -5
            assertEquals(0, run(id, query(Collections.<String>emptyList(), Collections.<String>emptyList(),
                    Collections.<CriteriaSetVO>emptyList(), Arrays.asList(criteria("feature.x", Operator.GREATER, 0.0)))).size());
            // Both depth series share the mooring's position, so x < 0 returns both.
            assertEquals(2, run(id, query(Collections.<String>emptyList(), Collections.<String>emptyList(),
                    Collections.<CriteriaSetVO>emptyList(), Arrays.asList(criteria("feature.x", Operator.LESS, 0.0)))).size());
        }
    }
}
