/*
 * Checks how the index import treats comment rows, files left out by FILES_FILTER and a changed
 * DATE_UPDATE, with the host time zone west of UTC. writeInput writes three one-profile files, an
 * index naming them and a profile dataset, then starts the application. The test reads the dataset
 * metadata through metadata, then rewrites the file and the index, reloading between checks. Each
 * step builds on the one before, so the order inside the test matters.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile;

import static org.junit.Assert.assertEquals;

import fr.lorlerex.oceanotron.Main;
import fr.lorlerex.oceanotron.ServiceLocator;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The index import's rules: comment lines, FILES_FILTER, and a changed DATE_UPDATE causing a re-index, on any host zone. */
public class IndexImportRulesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File folder;
    private static File input;

    /**
     * One time and two depth levels. The second level's TEMP is 10, so the dataset maximum equals
     * the given temperature whenever it is above 10.
     */
    private static void writeProfile(String name, String platform, float temperature) throws Exception {
        new IndexedNetCDFFiles(new File(input, name), "OceanSITES profile data", platform, 1, 2)
                .position(new double[] {20000}, new float[] {10}, new float[] {-30})
                .parameter("DEPH", "depth", "m", "TIME DEPTH", new float[][] {{0, 10}}, new byte[][] {{1, 1}})
                .parameter("TEMP", "sea_water_temperature", "degree_Celsius", "TIME DEPTH",
                        new float[][] {{temperature, 10}}, new byte[][] {{1, 1}})
                .write();
    }

    /**
     * Rewrites the whole index. The prof_commented.nc row starts with #, prof1.nc carries the
     * given update date, and other.nc does not match the prof filter.
     */
    private static void writeIndex(String dateUpdate) throws Exception {
        // Shared middle of every row: bounding box, start and end dates and provider; the update
        // date follows.
        String line = ",10,10,-30,-30,2004-10-04T00:00:00Z,2004-10-04T00:00:00Z,LAB,";
        Files.write(new File(input, "index.txt").toPath(), ("# MyOcean catalogue\n"
                + "#MO,prof_commented.nc" + line + "2020-01-01T00:00:00Z,R,TEMP TEMP_QC\n"
                + "MO,prof1.nc" + line + dateUpdate + ",R,TEMP TEMP_QC\n"
                + "MO,other.nc" + line + "2020-01-01T00:00:00Z,R,TEMP TEMP_QC\n").getBytes("UTF-8"));
    }

    @BeforeClass
    public static void writeInput() throws Exception {
        // a host west of UTC: the start still reads and stores the index dates in UTC
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Set for Joda-Time as well as for the JDK, so neither default stays on the previous zone.
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        folder = tmp.newFolder("conf");
        input = tmp.newFolder("input");
        writeProfile("prof1.nc", "PROF1", 20);
        writeProfile("prof_commented.nc", "COMMENTED", 20);
        writeProfile("other.nc", "OTHER", 20);
        writeIndex("2020-01-01T00:00:00Z");
        // Only flag 1 is disseminated here. The data source name rules matches
        // MyOceanDataBase.datasourceName.
        IndexedNetCDFFiles.writeConfig(folder, "<property name=\"MyOceanDataBase.datasourceName\" value=\"rules\"/>\n"
                + "<property name=\"MyOceanNetCDFToProfile.thesaurus\" value=\"CF\"/>\n"
                + "<property name=\"MyOceanNetCDFToProfile.qualityProtocol\" value=\"OceanSITES\"/>\n"
                + "<property name=\"MyOceanNetCDFToProfile.phenomenonAuthority\" value=\"CF\"/>\n"
                + "<dataset id=\"rules\" type=\"STORED\" bean=\"MyOceanNetCDFToProfile\">\n"
                + "<parameter name=\"INDEX_FILE\" value=\"" + input + "/index.txt\"/>\n"
                + "<parameter name=\"ROOT_FOLDER\" value=\"" + input + "\"/>\n"
                + "<parameter name=\"FTP_FOLDER\" value=\"\"/>\n"
                + "<parameter name=\"FILES_FILTER\" value=\"prof\"/>\n"
                + "<parameter name=\"DISSEMINATED_PARAM\" value=\"TEMP\"/>\n"
                + "<parameter name=\"DISSEMINATED_QCFLAG\" value=\"1\"/>\n</dataset>\n", "rules");
        Main.start(folder.getPath());
    }

    /**
     * Re-initialises the shared session on each call, so metadata read after a reload comes from
     * the reloaded index.
     */
    private static DataSetFeatureCollectionMetadataVO metadata() throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        sessionManager.init(IndexedNetCDFFiles.query(Collections.<String>emptyList(), Collections.<String>emptyList(),
                Collections.<CriteriaSetVO>emptyList(), Collections.<CriteriaSetVO>emptyList()), "rules");
        return sessionManager.getDataSetMetadata();
    }

    @Test
    public void commentLinesAndFilteredFilesAreNotIndexedAndANewDateReindexes() throws Exception {
        // Only PROF1 appears: COMMENTED sits on a comment row, and OTHER is in other.nc, which the
        // prof filter leaves out.
        assertEquals("[PROF1]", metadata().getPlatforms().toString());
        // The maximum of the levels 20 and 10.
        assertEquals(20.0, metadata().getOceanicParameterRanges().get("sea_water_temperature").getMaxValue());
        // the file changes but its index line does not: the index keeps the old ranges
        writeProfile("prof1.nc", "PROF1", 25);
        // prof1.nc now holds 25, but its row keeps the 2020 update date, so the reload leaves the
        // indexed maximum at 20.
        SessionManager.reload(false);
        assertEquals(20.0, metadata().getOceanicParameterRanges().get("sea_water_temperature").getMaxValue());
        // a newer DATE_UPDATE re-indexes the file
        writeIndex("2021-01-01T00:00:00Z");
        // The row's update date moves to 2021, so this reload reads prof1.nc again and the maximum
        // becomes 25.
        SessionManager.reload(false);
        assertEquals(25.0, metadata().getOceanicParameterRanges().get("sea_water_temperature").getMaxValue());
        // Re-indexing does not bring in the commented or filtered files.
        assertEquals("[PROF1]", metadata().getPlatforms().toString());
    }
}
