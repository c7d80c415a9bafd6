/*
 * Checks startup end to end. A class-level setup writes a minimal configuration into a temporary
 * folder, then starts Main once for every test. The configuration has a list property, one
 * transformation unit, and a stored and a transformed dataset, both backed by tester storage
 * beans, plus a jdbc.properties holding only a comment line. Tests then initialise sessions
 * through the ServiceLocator's SessionManager, run the command-line entry with their own print
 * stream, and check the errors given for an unknown dataset, a missing property and bad arguments.
 */
package fr.lorlerex.oceanotron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/** The start: configuration, reload and the chain, on the tester units. */
public class StartTest {

    /**
     * As a static ClassRule, the folder is created before writeConfiguration runs and is deleted
     * after the last test of the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File conf;

    @BeforeClass
    public static void writeConfiguration() throws Exception {
        conf = tmp.newFolder("conf");
        // The flags value separates its items with a comma and a space; configurationErrors
        // expects ["_QC", "_ADJUSTED"] back, so the list reading must drop that space.
        Files.write(new File(conf, "oceanotron-config.xml").toPath(), Arrays.asList(
                "<oceanotron-config>",
                "  <property name='flags' value='_QC, _ADJUSTED'/>",
                "  <transformationUnit id='t' bean='TransformationUnitSessionTester'/>",
                "  <dataset id='stored' type='STORED' bean='StorageUnitSessionTester'/>",
                "  <dataset id='transformed' type='TRANSFORMED' bean='StorageUnitSessionTester'>",
                "    <useTransformationUnit ref='t'/>",
                "  </dataset>",
                "</oceanotron-config>"));
        Files.write(new File(conf, "jdbc.properties").toPath(), Arrays.asList("# none"));
        // Runs once for the class; every test relies on this configuration being loaded.
        Main.start(conf.getPath());
    }

    private static void assertRunsToTheEnd(String dataSetId) throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        // An empty query (four empty lists), so nothing is filtered or selected.
        sessionManager.init(new QueryVO(), dataSetId);
        assertEquals("Profile", sessionManager.getDataSetMetadata().getFeatureType());
        // With the tester units the very first pull is already COMPLETED. The second pull checks
        // that a finished chain keeps answering COMPLETED rather than failing.
        assertEquals(Status.COMPLETED, sessionManager.getNextFeatureFromChainProcess().getStatus());
        assertEquals(Status.COMPLETED, sessionManager.getNextFeatureFromChainProcess().getStatus());
    }

    @Test
    public void storedTesterDataSetRunsToTheEnd() throws Exception {
        assertRunsToTheEnd("stored");
    }

    @Test
    public void transformedTesterDataSetRunsToTheEnd() throws Exception {
        assertRunsToTheEnd("transformed");
    }

    @Test
    public void commandLinePrintsTheDataSetMetadata() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Arguments are the configuration folder and a dataset id; 0 is the success exit code, and
        // the output must hold the TEMP oceanic range line and the subsetted metadata heading.
        assertEquals(0, Main.run(new String[] {conf.getPath(), "transformed"}, new PrintStream(out)));
        assertTrue(out.toString(), out.toString().contains("oceanic range TEMP: 15.2 .. 30.5"));
        assertTrue(out.toString().contains("== Subsetted metadata"));
    }

    @Test
    public void configurationErrors() throws Exception {
        try {
            // An unknown dataset id must raise a ManagerException whose message names the id.
            ServiceLocator.instance().getSessionManager().init(new QueryVO(), "unknown");
            fail();
        } catch (ManagerException expected) {
            assertTrue(expected.getMessage().contains("unknown"));
        }
        try {
            DataSetManager.getInstance().getConfigProperty("missing");
            fail();
        } catch (ManagerException expected) {
            assertTrue(expected.getMessage().contains("missing"));
        }
        assertEquals(Arrays.asList("_QC", "_ADJUSTED"), DataSetManager.getInstance().getConfigPropertyAsList("flags"));
        // A configuration folder that does not exist makes run return 1 instead of throwing.
        assertEquals(1, Main.run(new String[] {new File(conf, "absent").getPath(), "stored"}, new PrintStream(new ByteArrayOutputStream())));
        // A trailing -x after a -p selection also makes run return 1.
        assertEquals(1, Main.run(new String[] {conf.getPath(), "stored", "-p", "feature.record.TEMP.value", "-x"},
                new PrintStream(new ByteArrayOutputStream())));
    }
}
