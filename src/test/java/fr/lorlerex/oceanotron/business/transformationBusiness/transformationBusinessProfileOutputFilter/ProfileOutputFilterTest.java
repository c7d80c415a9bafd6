/*
 * Tests the unit that removes profile levels that fall outside the query criteria on the names
 * listed in CRITERIA_NAMES. The set-up starts three datasets over the Argo profiles: the filter
 * alone, the filter followed by ProfileToPoint, and a filter missing its mandatory parameter. The
 * tests check the kept levels and aligned records, the dropping of emptied profiles, and the
 * rewriting of criteria from the last unit backward. They also check a record that first appears
 * in a later profile, and the missing-parameter error.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter;

import static fr.lorlerex.oceanotron.business.transformationBusiness.Chain.criteria;
import static fr.lorlerex.oceanotron.business.transformationBusiness.Chain.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.lorlerex.oceanotron.business.transformationBusiness.Chain;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ProfileOutputFilter from the start over Argo profiles, and the chain rules it exercises. */
public class ProfileOutputFilterTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * A fresh Chain for each test, since JUnit makes a new instance for each test method.
     */
    private final Chain chain = new Chain();

    @BeforeClass
    public static void start() throws Exception {
        Chain.start(folder.getRoot(),
                "<transformationUnit id=\"zFilter\" bean=\"ProfileOutputFilter\"><parameter name=\"CRITERIA_NAMES\" value=\"feature.record.z.value\"/></transformationUnit>",
                "<transformationUnit id=\"toPoints\" bean=\"ProfileToPoint\"/>",
                "<transformationUnit id=\"noCriteria\" bean=\"ProfileOutputFilter\"/>",
                Chain.argo(folder.getRoot(), "filtered", "zFilter"),
                Chain.argo(folder.getRoot(), "filteredPoints", "zFilter", "toPoints"),
                Chain.argo(folder.getRoot(), "noCriteria", "noCriteria"));
    }

    /**
     * Collects the measure values in list order; the cast is needed because the measure list is
     * read as plain objects.
     */
    private static List<Object> values(RecordVO record) {
        List<Object> values = new ArrayList<Object>();
        for (Object m : record.getMeasureVOs()) {
            values.add(((MeasureVO) m).getValue());
        }
        return values;
    }

    @Test
    public void levelsOutsideTheCriteriaAreGone() throws Exception {
        QueryVO query = query();
        // The profiles have levels at 5, 50 and 100 and at 5 and 60, so z <= 50 keeps two levels
        // of the first profile and one of the second.
        query.getSpatiotemporalCriteria().add(criteria("feature.record.z.value", Operator.LESS_EQUAL, 50.0));
        List<AbstractFeature> features = chain.run("filtered", query);
        assertEquals(2, features.size());
        OceanotronProfileFeatureVO first = (OceanotronProfileFeatureVO) features.get(0);
        assertEquals("[5.0, 50.0]", values(first.getZValues()).toString());
        // TEMP keeps the values at the same indexes as the kept z levels, 18.5 and 12.25 at 5 and
        // 50, so records stay aligned with the levels.
        assertEquals("[18.5, 12.25]", values(first.getMeasures("TEMP")).toString());
        assertEquals("[5.0]", values(((OceanotronProfileFeatureVO) features.get(1)).getZValues()).toString());
    }

    /** The second profile loses every level: the filter answers OK without a feature and the chain pulls again. */
    @Test
    public void profileWithNoLevelLeftIsDropped() throws Exception {
        QueryVO query = query();
        // Only the 100 level of the first profile is above 80; the second profile has no level
        // left.
        query.getSpatiotemporalCriteria().add(criteria("feature.record.z.value", Operator.GREATER, 80.0));
        List<AbstractFeature> features = chain.run("filtered", query);
        assertEquals(1, features.size());
        assertEquals("1", features.get(0).getId());
        SubsettedFeatureCollectionMetadataVO subsetted = chain.sessionManager.getSubsettedMetadata();
        // The subset metadata count only the one profile that still has levels.
        assertEquals(1, subsetted.getNumberOfFeatures().intValue());
    }

    /** ProfileToPoint (last) renames feature.z first, so the filter before it finds and takes the criterion. */
    @Test
    public void initQueryRewritesFromTheLastUnit() throws Exception {
        QueryVO query = query();
        // The criterion uses the point name feature.z. ProfileToPoint, last in the chain, rewrites
        // it first into the profile form that zFilter lists, and the filter then takes it out of
        // the query.
        query.getSpatiotemporalCriteria().add(criteria("feature.z", Operator.GREATER, 80.0));
        List<AbstractFeature> points = chain.run("filteredPoints", query);
        assertTrue(query.getSpatiotemporalCriteria().isEmpty());
        assertEquals(1, points.size());
        // Only the 100 level of profile 1 passes, which gives a single point.
        assertEquals(100.0, ((OceanotronPointFeatureVO) points.get(0)).getZ(), 0);
    }

    /** PSAL, absent from the first filtered profile (not measured there), is filtered in the next one. */
    @Test
    public void recordAbsentFromTheFirstProfile() throws Exception {
        ProfileOutputFilterImpl filter = new ProfileOutputFilterImpl();
        filter.setParameters(Collections.singletonMap("CRITERIA_NAMES", "feature.record.z.value"));
        QueryVO query = query();
        query.getSpatiotemporalCriteria().add(criteria("feature.record.z.value", Operator.LESS_EQUAL, 50.0));
        // initQuery is called first, so the unit holds the criterion before it sees any feature.
        filter.initQuery(query);
        filter.getNextFeatureFromBusinessUnit(null, new FeatureResponseVO(Status.OK, profile("TEMP")));
        // Both profiles have z values 5 and 100, so z <= 50 keeps index 0. PSAL keeps 10.0 even
        // though it was absent from the first profile the unit saw.
        AbstractFeature second = filter.getNextFeatureFromBusinessUnit(null, new FeatureResponseVO(Status.OK, profile("TEMP", "PSAL"))).getFeature();
        assertEquals("[10.0]", values(second.getMeasures("PSAL")).toString());
    }

    /**
     * Each named record gets the values 10.0 and 20.0, aligned with the z values 5.0 and 100.0.
     */
    private static OceanotronProfileFeatureVO profile(String... names) {
        OceanotronProfileFeatureVO profile = new OceanotronProfileFeatureVO();
        profile.setZValues(record(5.0, 100.0));
        profile.setRecordVOs(new HashMap<String, RecordVO>());
        for (String name : names) {
            profile.getRecordVOs().put(name, record(10.0, 20.0));
        }
        return profile;
    }

    private static RecordVO record(double... values) {
        RecordVO record = new RecordVO(new ArrayList<MeasureVO>(), new RecordMetadataVO("", new ArrayList<String>()));
        for (double value : values) {
            // Each measure refers back to the record that holds it, so the record is built before
            // its measures.
            record.getMeasureVOs().add(new MeasureVO(value, new ArrayList<Object>(), record));
        }
        return record;
    }

    @Test
    public void missingCriteriaNames() throws Exception {
        try {
            chain.run("noCriteria", query());
            // fail() throws an AssertionError, not an Exception, so it escapes the catch and fails
            // the test if the run succeeds.
            fail();
        } catch (Exception e) {
            assertEquals("The mandatory parameter CRITERIA_NAMES is missing.", e.getMessage());
        }
    }
}
