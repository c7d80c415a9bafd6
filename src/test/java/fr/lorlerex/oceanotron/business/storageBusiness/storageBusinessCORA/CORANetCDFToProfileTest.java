/*
 * Checks the CORA profile dataset end to end on the tree of CoraTestFiles, and holds the helpers
 * that the point series test imports. query runs a QueryVO through the shared session manager and
 * collects the features. ids, values and crit turn the results and criteria into plain lists and
 * numbers. Expected results follow the PR index: profiles 6901001 and 6901002 come from the _PR_CT
 * file and 6901003 from the _PR_PF file. A fourth index row, whose time QC is 4, is never among
 * the expected features.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.lorlerex.oceanotron.Features;
import fr.lorlerex.oceanotron.Main;
import fr.lorlerex.oceanotron.ServiceLocator;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/** CORA profiles from the start, on the files of CoraTestFiles. */
public class CORANetCDFToProfileTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both a selection name and a criterion name; the point series test reuses it.
     */
    static final String TEMP = "feature.record.TEMP.value";

    @BeforeClass
    public static void start() throws Exception {
        File root = tmp.newFolder("cora");
        CoraTestFiles.writeTree(root);
        File conf = tmp.newFolder("conf");
        CoraTestFiles.writeConfiguration(conf, root);
        Main.start(conf.getPath());
    }

    /**
     * Each list is copied into a new ArrayList. The requested id list is always empty, so every
     * feature that passes the criteria is returned. Spatiotemporal criteria are the third QueryVO
     * argument and value criteria the fourth.
     */
    static List<AbstractFeature> query(String dataSetId, List<String> selected, List<CriteriaSetVO> spatiotemporal,
            List<CriteriaSetVO> values) throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        sessionManager.init(new QueryVO(new ArrayList<String>(), new ArrayList<String>(selected),
                new ArrayList<CriteriaSetVO>(spatiotemporal), new ArrayList<CriteriaSetVO>(values)), dataSetId);
        return Features.collect(sessionManager);
    }

    /**
     * With qc true, returns the first metadata value of each measure, which the tests compare with
     * the QC flag; otherwise it returns the measure value. For example, the z record of profile 1
     * gives 0.0, 10.0, 20.0 and 30.0.
     */
    static List<Object> values(RecordVO record, boolean qc) {
        List<Object> values = new ArrayList<Object>();
        for (Object m : record.getMeasureVOs()) {
            values.add(qc ? ((MeasureVO) m).getMetadataValues().get(0) : ((MeasureVO) m).getValue());
        }
        return values;
    }

    static List<String> ids(List<AbstractFeature> features) {
        List<String> ids = new ArrayList<String>();
        for (AbstractFeature f : features) {
            ids.add(f.getId());
        }
        return ids;
    }

    /**
     * The first CriteriaSetVO argument is always null, and the bound is boxed as a Double.
     */
    static CriteriaSetVO crit(String name, Operator operator, double value) {
        return new CriteriaSetVO(null, name, operator, Double.valueOf(value));
    }

    @Test
    public void profilesCarryEveryKeptLevelWithValuesAndQc() throws Exception {
        // Three ids come from four index rows; the fourth row, with JULD_QC 4, is expected to be
        // missing.
        List<AbstractFeature> features = query("coraProfiles", Arrays.asList(TEMP), Collections.<CriteriaSetVO>emptyList(),
                Collections.<CriteriaSetVO>emptyList());
        assertEquals(Arrays.asList("1", "2", "3"), ids(features));
        OceanotronProfileFeatureVO first = (OceanotronProfileFeatureVO) features.get(0);
        assertEquals("6901001", first.getPlatformCode());
        // the last level (30 m) is read too
        assertEquals(Arrays.<Object>asList(0.0, 10.0, 20.0, 30.0), values(first.getZValues(), false));
        RecordVO temp = first.getRecordVOs().get("sea_water_temperature");
        assertEquals(Arrays.<Object>asList(15.0, 14.0, 13.0, 12.0), values(temp, false));
        assertEquals(Arrays.<Object>asList(1.0, 1.0, 1.0, 1.0), values(temp, true));
        // With TEMP selected, the range is "0.0" to "30.0". Compare the index-only test, where the
        // minimum comes back as "0".
        assertEquals("0.0", first.getOptionalMetadataMap().get("z.valid_min"));
        assertEquals("30.0", first.getOptionalMetadataMap().get("z.valid_max"));
        // the 10 m level of the second profile has TEMP QC 4, which is not disseminated
        OceanotronProfileFeatureVO second = (OceanotronProfileFeatureVO) features.get(1);
        // Of the four levels 0, 5, 10 and 15, three remain.
        assertEquals(Arrays.<Object>asList(0.0, 5.0, 15.0), values(second.getZValues(), false));
        OceanotronProfileFeatureVO third = (OceanotronProfileFeatureVO) features.get(2);
        assertEquals(Arrays.<Object>asList(5.0, 50.0, 100.0), values(third.getZValues(), false));
        // The third profile comes from the _PR_PF file, whose vertical axis is PRES, so its z
        // units are decibar.
        assertEquals("decibar", third.getZValues().getRecordMetadataVO().getUnitsOfMeasure());
    }

    @Test
    public void boundingBoxAndTemperatureCriterionSubset() throws Exception {
        // The profile longitudes are -5, 10 and 30, so X >= 0 keeps profiles 2 and 3.
        List<CriteriaSetVO> east = Arrays.asList(crit(CORANetCDFToProfileSession.X_NAME, Operator.GREATER_EQUAL, 0));
        // Profile 2 reaches 20 and profile 3 reaches 25, both above 19.5; profile 1 peaks at 15.
        List<CriteriaSetVO> warm = Arrays.asList(crit(TEMP, Operator.GREATER, 19.5));
        List<String> temp = Arrays.asList(TEMP);
        assertEquals(Arrays.asList("2", "3"), ids(query("coraProfiles", temp, east, Collections.<CriteriaSetVO>emptyList())));
        assertEquals(Arrays.asList("2", "3"), ids(query("coraProfiles", temp, Collections.<CriteriaSetVO>emptyList(), warm)));
        // The latitudes are 45, 40 and -10, so adding Y > 0 drops profile 3 and leaves only
        // profile 2.
        List<CriteriaSetVO> box = Arrays.asList(east.get(0), crit(CORANetCDFToProfileSession.Y_NAME, Operator.GREATER, 0));
        assertEquals(Arrays.asList("2"), ids(query("coraProfiles", temp, box, warm)));
    }

    @Test
    public void valueCriteriaTestEachProfileOwnValuesEvenUnselected() throws Exception {
        List<CriteriaSetVO> none = Collections.<CriteriaSetVO>emptyList();
        // Only profile 1 goes below 13, with 12 at its 30 m level.
        assertEquals(Arrays.asList("1"), ids(query("coraProfiles", Arrays.asList(TEMP), none,
                Arrays.asList(crit(TEMP, Operator.LESS, 13)))));
        // No parameter is selected, yet the criterion still reads the TEMP of each profile.
        assertEquals(Arrays.asList("2", "3"), ids(query("coraProfiles", Collections.<String>emptyList(), none,
                Arrays.asList(crit(TEMP, Operator.GREATER, 19.5)))));
    }

    @Test
    public void everyZCriterionHoldsAndZCarriesItsOwnQc() throws Exception {
        OceanotronProfileFeatureVO first = (OceanotronProfileFeatureVO) query("coraProfiles", Arrays.asList(TEMP),
                Arrays.asList(crit(CORANetCDFToProfileSession.Z_NAME, Operator.GREATER_EQUAL, 5),
                        crit(CORANetCDFToProfileSession.Z_NAME, Operator.LESS_EQUAL, 25)),
                Collections.<CriteriaSetVO>emptyList()).get(0);
        // Depths 5 to 25 leave 10 and 20 m of profile 1. The QC shown is their DEPH_QC (2 and 1),
        // not TEMP_QC, and QC 2 is disseminated.
        assertEquals(Arrays.<Object>asList(10.0, 20.0), values(first.getZValues(), false));
        assertEquals(Arrays.<Object>asList(2.0, 1.0), values(first.getZValues(), true));
    }

    @Test
    public void profilesReadFromTheIndexOnlySpanZeroToTheirMaximumDepth() throws Exception {
        // No parameter is selected and there are no criteria. The three profiles are still
        // expected, with z spanning 0 to the LEVEL_MAX of their index row (30 for profile 1).
        List<AbstractFeature> features = query("coraProfiles", Collections.<String>emptyList(),
                Collections.<CriteriaSetVO>emptyList(), Collections.<CriteriaSetVO>emptyList());
        assertEquals(3, features.size());
        assertEquals("0", features.get(0).getOptionalMetadataMap().get("z.valid_min"));
        assertEquals("30.0", features.get(0).getOptionalMetadataMap().get("z.valid_max"));
    }

    @Test
    public void zEqualToTheMaximumDepthFindsTheDeepestLevel() throws Exception {
        // EQUAL 30 matches the last level of profile 1 only. Profile 2 stops at 15, and profile 3
        // has pressures 5, 50 and 100.
        List<AbstractFeature> deepest = query("coraProfiles", Arrays.asList(TEMP),
                Arrays.asList(crit(CORANetCDFToProfileSession.Z_NAME, Operator.EQUAL, 30)), Collections.<CriteriaSetVO>emptyList());
        assertEquals(Arrays.asList("1"), ids(deepest));
        assertEquals(Arrays.<Object>asList(30.0), values(((OceanotronProfileFeatureVO) deepest.get(0)).getZValues(), false));
    }

    @Test
    public void anIdTheIndexDatabaseRefusesIsAnErrorNotAnEmptyResult() {
        // "foo" as a requested id must make init throw StorageUnitSessionException rather than
        // yield no feature.
        QueryVO query = new QueryVO(new ArrayList<String>(Arrays.asList("foo")), new ArrayList<String>(Arrays.asList(TEMP)),
                new ArrayList<CriteriaSetVO>(), new ArrayList<CriteriaSetVO>());
        assertThrows(StorageUnitSessionException.class,
                () -> ServiceLocator.instance().getSessionManager().init(query, "coraProfiles"));
    }

    @Test
    public void oceanicRangesComeFromKeptProfilesOnly() throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        // TEMP < 13 keeps profile 1 only.
        sessionManager.init(new QueryVO(new ArrayList<String>(), new ArrayList<String>(Arrays.asList(TEMP)),
                new ArrayList<CriteriaSetVO>(), new ArrayList<CriteriaSetVO>(Arrays.asList(crit(TEMP, Operator.LESS, 13)))),
                "coraProfiles");
        assertEquals(Arrays.asList("1"), ids(Features.collect(sessionManager)));
        // profiles 2 and 3 (TEMP up to 25) are dropped and must not widen the range
        ParameterRangeVO range = sessionManager.getSubsettedMetadata().getOceanicParameterRanges().get("sea_water_temperature");
        // The range of 12 to 15 is exactly the TEMP values of profile 1. It is not the configured
        // TEMP min of -2 and max of 40.
        assertEquals(12.0, (Double) range.getMinValue(), 0);
        assertEquals(15.0, (Double) range.getMaxValue(), 0);
    }
}
