/*
 * Starts the application once from a temporary configuration folder that holds a generated
 * trajectory NetCDF file and two datasets over it, then queries through the SessionManager and
 * checks the trajectories returned. The helper run initialises a session on the trajectories
 * dataset, asserts where the dataset time range ends and collects the features. query builds a
 * QueryVO from a selection and spatio-temporal criteria, and sizes reduces the features to their
 * measure counts. Every test depends on the state set up by start; some tests go past run to the
 * session, the utilities or the noDepth dataset directly.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessGOSUD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.lorlerex.oceanotron.Features;
import fr.lorlerex.oceanotron.Main;
import fr.lorlerex.oceanotron.ServiceLocator;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.ArgoNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoTestFiles;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronTrajectoryFeatureVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/**
 * GOSUD trajectories from the start: one platform whose six measures split on a 60 nautical mile
 * jump (DISTANCE_ORTHO 30) and on a three-day gap (TIME 24 hours).
 */
public class ArgoNetCDFToTrajectoryTest {

    /**
     * A class rule, so the folder and everything written into it last for all tests of the class;
     * start needs it to exist before it runs.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        File conf = tmp.newFolder("conf");
        // writeTrajectory writes the test trajectory file into the configuration folder and
        // returns it; its path goes into both datasets.
        String file = ArgoTestFiles.writeTrajectory(new File(conf, "trajectory.nc")).getPath();
        // Both datasets read the same file. The trajectories dataset sets DEPTH 5, TIME 24 and
        // DISTANCE_ORTHO 30, which the split sizes and depth checks below depend on. noDepth
        // leaves them out, so initialising it fails. Each property name is prefixed with the bean
        // the datasets use.
        Files.write(new File(conf, "oceanotron-config.xml").toPath(), Arrays.asList("<oceanotron-config>",
                "  <property name='ArgoNetCDFToTrajectory.thesaurus' value='Argo'/>",
                "  <property name='ArgoNetCDFToTrajectory.qualityProtocol' value='GOSUD QC'/>",
                "  <property name='ArgoNetCDFToTrajectory.phenomenonAuthority' value='GOSUD'/>",
                "  <dataset id='trajectories' type='STORED' bean='ArgoNetCDFToTrajectory'>",
                "    <parameter name='FILE_NAME' value='" + file + "'/>",
                "    <parameter name='DEPTH' value='5'/>",
                "    <parameter name='TIME' value='24'/>",
                "    <parameter name='DISTANCE_ORTHO' value='30'/>",
                "  </dataset>",
                "  <dataset id='noDepth' type='STORED' bean='ArgoNetCDFToTrajectory'>",
                "    <parameter name='FILE_NAME' value='" + file + "'/>",
                "  </dataset>",
                "</oceanotron-config>"));
        // Holds only a comment line, as these datasets read a file and declare no data source.
        Files.write(new File(conf, "jdbc.properties").toPath(), Arrays.asList("# none"));
        // Started once for the class; every test shares this application and its ServiceLocator.
        Main.start(conf.getPath());
    }

    /**
     * Each call re-initialises the shared session on the trajectories dataset. The dataset time
     * range is checked to end at 2020-01-04T01:00:00Z whatever the query's criteria are, so
     * criteria do not narrow the dataset metadata.
     */
    private static List<OceanotronTrajectoryFeatureVO> run(QueryVO query) throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        sessionManager.init(query, "trajectories");
        assertEquals(new DateTime("2020-01-04T01:00:00Z").getMillis(), ((DateTime) sessionManager.getDataSetMetadata()
                .getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.T).getMaxValue()).getMillis());
        return Features.collect(sessionManager);
    }

    /**
     * Ids and the last criteria list stay empty. Criteria given here fill the third constructor
     * argument, which is where the tests put their time and latitude bounds.
     */
    private static QueryVO query(List<String> selection, CriteriaSetVO... criteria) {
        return new QueryVO(new ArrayList<String>(), new ArrayList<String>(selection),
                new ArrayList<CriteriaSetVO>(Arrays.asList(criteria)), new ArrayList<CriteriaSetVO>());
    }

    /**
     * Turns the features into their measure counts, in the order returned, so one list such as [3,
     * 1, 2] can be compared.
     */
    private static List<Integer> sizes(List<OceanotronTrajectoryFeatureVO> features) {
        List<Integer> sizes = new ArrayList<Integer>();
        for (OceanotronTrajectoryFeatureVO feature : features) {
            sizes.add(feature.getTimeValues().getMeasureVOs().size());
        }
        return sizes;
    }

    @Test
    public void trajectoriesSplitOnDistanceAndTime() throws Exception {
        // With no criteria and no selection, the six measures come back as three trajectories of
        // 3, 1 and 2 measures. The ids 10, 13 and 14 each exceed the previous id by the previous
        // trajectory's size.
        List<OceanotronTrajectoryFeatureVO> features = run(query(new ArrayList<String>()));
        assertEquals(Arrays.asList(3, 1, 2), sizes(features));
        assertEquals(Arrays.asList("10", "13", "14"),
                Arrays.asList(features.get(0).getId(), features.get(1).getId(), features.get(2).getId()));
        assertEquals("6900002", features.get(0).getPlatformCode());
        // The single-measure trajectory's TEMP is read back with its quality flag carried as
        // metadata under TEMP.quality_flag, as the string "4".
        assertEquals(14.0, features.get(1).getMeasures("TEMP").getMeasureVOs().get(0).getValue());
        assertEquals("4", features.get(1).getMeasures("TEMP").getMeasureVOs().get(0).getMetadata("TEMP.quality_flag"));
        // The second measure of the last trajectory has z 5.0, the DEPTH configured for this
        // dataset.
        assertEquals(5.0, features.get(2).getZValues().getMeasureVOs().get(1).getValue());
    }

    @Test
    public void timeAndLatitudeCriteriaAndSelectionSubset() throws Exception {
        // The time bound is given as epoch milliseconds and compared per measure through
        // feature.record.t.value.
        CriteriaSetVO after = new CriteriaSetVO(null, "feature.record.t.value", Operator.GREATER_EQUAL,
                new DateTime("2020-01-01T02:00:00Z").getMillis());
        CriteriaSetVO north = new CriteriaSetVO(null, "feature.record.y.value", Operator.LESS, 45.5);
        // Only PSAL is selected. The time bound leaves one of the first trajectory's three
        // measures, giving sizes 1, 1 and 2.
        List<OceanotronTrajectoryFeatureVO> features = run(query(Arrays.asList("feature.record.PSAL.value"), after));
        assertEquals(Arrays.asList(1, 1, 2), sizes(features));
        // The selection limits the record keys to PSAL alone.
        assertEquals(Arrays.asList("PSAL"), new ArrayList<String>(features.get(2).getRecordVOs().keySet()));
        // Adding the latitude bound below 45.5 leaves a single trajectory of one measure.
        assertEquals(Arrays.asList(1), sizes(run(query(new ArrayList<String>(), after, north))));
    }

    @Test
    public void subsettedZIsTheConfiguredDepth() throws Exception {
        // Collects the features before reading the subsetted metadata, so the check sees that
        // metadata after the whole run; the Z axis must then carry the vertical depth CRS.
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        sessionManager.init(query(new ArrayList<String>()), "trajectories");
        Features.collect(sessionManager);
        assertEquals(OceanotronCRS.VERTICAL_DEPTH(),
                sessionManager.getSubsettedMetadata().getSpatioTemporalParameterCRSs().get(SpatioTemporalAxisNames.Z));
    }

    @Test
    public void blankTimeQualityFlagIsNotAGoodMeasure() throws Exception {
        // Writes a second trajectory file in which the last measure's time quality flag is blank.
        // It asks the utilities directly for trajectories with TIME 24 and DISTANCE_ORTHO 30, the
        // trajectories dataset's values, and still expects three.
        ArgoNetCDFUtilities nc = new ArgoNetCDFUtilities(
                ArgoTestFiles.writeTrajectory(new File(tmp.getRoot(), "blankQc.nc"), "11111 ").getPath());
        try {
            assertEquals(3, nc.getTrajectoriesInformation("24", "30").size());
        } finally {
            // Closed in finally so the NetCDF file is released even when the assertion fails.
            nc.close();
        }
    }

    @Test
    public void datasetWithoutDepthGivesTheCodesMessage() throws Exception {
        try {
            // noDepth has no DEPTH, TIME or DISTANCE_ORTHO parameter, so init must throw; fail()
            // is reached only if nothing is thrown.
            ServiceLocator.instance().getSessionManager().init(query(new ArrayList<String>()), "noDepth");
            fail();
        } catch (ArgoNetCDFToTrajectoryException expected) {
            // Checks only that the message names ArgoNetCDFToTrajectory.initQuery, not its full
            // text.
            assertTrue(expected.getMessage().contains("ArgoNetCDFToTrajectory.initQuery"));
        }
    }
}
