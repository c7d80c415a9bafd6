/*
 * Starts the application on a dataset that gives only INDEX_FILE and DISSEMINATED_PARAM, and
 * expects the start to throw a RuntimeException with exactly the given message.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.lorlerex.oceanotron.Main;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A dataset whose configuration misses DISSEMINATED_QCFLAG stops the start with the unit's own message. */
public class IndexedDatasetConfigurationTest {

    /**
     * A per-test rule, so the folder is fresh for this test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingQualityFlagsAreReported() throws Exception {
        File folder = tmp.newFolder("conf");
        IndexedNetCDFFiles.writeConfig(folder, "<property name=\"MyOceanDataBase.datasourceName\" value=\"noqc\"/>\n"
                + "<dataset id=\"noqc\" type=\"STORED\" bean=\"MyOceanNetCDFToProfile\">\n"
                + "<parameter name=\"INDEX_FILE\" value=\"" + folder + "/index.txt\"/>\n"
                + "<parameter name=\"DISSEMINATED_PARAM\" value=\"TEMP\"/>\n</dataset>\n", "noqc");
        try {
            Main.start(folder.getPath());
            fail();
        } catch (RuntimeException e) {
            // The full message is compared, so any change to its wording breaks this test.
            assertEquals("dataset configuration is not complete: DISSEMINATED_QCFLAG parameter not found", e.getMessage());
        }
    }
}
