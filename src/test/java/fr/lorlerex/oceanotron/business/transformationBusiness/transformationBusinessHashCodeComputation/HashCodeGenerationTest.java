/*
 * Tests the unit that adds a hash_key metadata to each Argo profile and keeps the keys in an
 * HSQLDB cache table. The test points the cache at a file database in the temporary folder and
 * compares the keys in the features with the table. It then edits one cached key to show that
 * later queries read it back. Last, it rewrites the cycle numbers in the NetCDF file and reloads,
 * so the table is expected to follow the new ids.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.business.transformationBusiness.Chain;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFileWriter;

/** HashCodeGeneration from the start over the Argo profiles (ids are the cycle numbers 1 and 2), with its cache. */
public class HashCodeGenerationTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads every row of the cache table, whose name ends with the dataset id argoHash. The
     * LinkedHashMap keeps the ORDER BY id order, so keySet().toString() can be compared with a
     * fixed string.
     */
    private static Map<Integer, String> cacheTable(String url) throws Exception {
        Map<Integer, String> keys = new LinkedHashMap<Integer, String>();
        try (Connection c = DriverManager.getConnection(url, "sa", "");
                ResultSet r = c.createStatement().executeQuery("SELECT id, key FROM \"HASHCODECACHE_argoHash\" ORDER BY id")) {
            while (r.next()) {
                keys.put(r.getInt(1), r.getString(2));
            }
        }
        return keys;
    }

    @Test
    public void hashKeysAndTheirCache() throws Exception {
        String url = "jdbc:hsqldb:file:" + new File(folder.getRoot(), "cache/db");
        Chain.start(folder.getRoot(), "<property name=\"HashkeyGenerationCache.jdbcUrl\" value=\"" + url + "\"/>",
                "<transformationUnit id=\"hash\" bean=\"HashCodeGeneration\"/>", Chain.argo(folder.getRoot(), "argoHash", "hash"));
        Chain chain = new Chain();
        List<AbstractFeature> features = chain.run("argoHash", Chain.query());
        Map<Integer, String> keys = cacheTable(url);
        assertEquals("[1, 2]", keys.keySet().toString());
        for (AbstractFeature f : features) {
            assertEquals(keys.get(Integer.valueOf(f.getId())), f.getOptionalMetadataMap().get("hash_key"));
        }
        // A key starts with the feature id and a dot, for example 1. for the first profile.
        assertTrue(keys.get(1).startsWith("1."));
        assertTrue(chain.sessionManager.getDataSetMetadata().getFeatureMetadatas().contains("hash_key"));

        // queries read the cache through the "dataset" entry of the call map
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().executeUpdate("UPDATE \"HASHCODECACHE_argoHash\" SET key = 'cached' WHERE id = 2");
        }
        assertEquals("cached", chain.run("argoHash", Chain.query()).get(1).getOptionalMetadataMap().get("hash_key"));

        // reload after the cycles became 2 and 3: 3 is keyed, 1 is purged, 2 keeps its key
        NetcdfFileWriter writer = NetcdfFileWriter.openExisting(new File(folder.getRoot(), "argo.nc").getPath());
        // CYCLE_NUMBER goes from 1, 2 to 2, 3 on disk; the writer is closed before the reload so
        // the new values are written.
        writer.write(writer.findVariable("CYCLE_NUMBER"), Array.factory(new int[] {2, 3}));
        writer.close();
        SessionManager.reload(false);
        Map<Integer, String> reloaded = cacheTable(url);
        assertEquals("[2, 3]", reloaded.keySet().toString());
        assertEquals("cached", reloaded.get(2));
        assertFalse(reloaded.get(3).isEmpty());
    }
}
