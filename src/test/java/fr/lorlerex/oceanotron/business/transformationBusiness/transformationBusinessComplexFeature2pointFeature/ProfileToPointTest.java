/*
 * Tests the unit that splits each profile into one point feature per vertical level. The first
 * test runs the Argo profiles through the unit and checks each point's id, depth, TEMP value, time
 * and metadata, then the dataset and subset metadata. The second test calls the unit directly with
 * a profile that has no level, first as built and then after clean().
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.business.transformationBusiness.Chain;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ProfileToPoint from the start: the Argo profiles (3 and 2 levels) give one point per level. */
public class ProfileToPointTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onePointPerLevel() throws Exception {
        // POINTS_NUMBER 5 equals the 3 + 2 levels of the two profiles.
        Chain.start(folder.getRoot(),
                "<transformationUnit id=\"toPoints\" bean=\"ProfileToPoint\"><parameter name=\"POINTS_NUMBER\" value=\"5\"/></transformationUnit>",
                Chain.argo(folder.getRoot(), "argoPoints", "toPoints"));
        Chain chain = new Chain();
        List<AbstractFeature> points = chain.run("argoPoints", Chain.query());
        List<String> summary = new ArrayList<String>();
        for (AbstractFeature f : points) {
            OceanotronPointFeatureVO p = (OceanotronPointFeatureVO) f;
            summary.add(p.getId() + "@" + p.getZ() + "=" + p.getMeasures("TEMP").getMeasureVOs().get(0).getValue());
        }
        // The ids join the profile id, 1 or 2, with the level index, so 21 is the second level of
        // the second profile, at z 60.0.
        assertEquals("[10@5.0=18.5, 11@50.0=12.25, 12@100.0=10.0, 20@5.0=17.0, 21@60.0=11.5]", summary.toString());
        OceanotronPointFeatureVO last = (OceanotronPointFeatureVO) points.get(4);
        assertEquals("2020-01-11T06:00:00.000Z", last.getTime().toString());
        // z_adjusted comes out as a string metadata value: 60.5, beside the z of 60.0 that is used
        // as the point coordinate.
        assertEquals("60.5", last.getOptionalMetadataMap().get("z_adjusted"));

        DataSetFeatureCollectionMetadataVO metadata = chain.sessionManager.getDataSetMetadata();
        assertEquals(5, metadata.getNumberOfFeatures().intValue());
        // Once z is the point's coordinate it is no longer listed as a record, while its quality
        // flag joins the feature metadata names.
        assertFalse(metadata.getRecordMetadatas().containsKey("z"));
        assertTrue(metadata.getFeatureMetadatas().contains("z_quality_flag"));
        assertEquals(5, chain.sessionManager.getSubsettedMetadata().getNumberOfFeatures().intValue());
    }

    /** A profile without level (empty, or cleaned to no z values) gives no point: WAITING, and the chain pulls the next. */
    @Test
    public void profileWithoutLevelGivesNoPoint() throws Exception {
        ProfileToPointImpl unit = new ProfileToPointImpl();
        OceanotronProfileFeatureVO profile = new OceanotronProfileFeatureVO();
        profile.setZValues(new RecordVO(new ArrayList<MeasureVO>(), new RecordMetadataVO("", new ArrayList<String>())));
        profile.setRecordVOs(new HashMap<String, RecordVO>());
        FeatureResponseVO response = unit.getNextFeatureFromBusinessUnit(null, new FeatureResponseVO(Status.OK, profile));
        assertEquals(Status.WAITING, response.getStatus());
        assertNull(response.getFeature());
        // clean() runs on the already empty profile, and the same unit instance is asked again, so
        // this covers the cleaned case with whatever state the unit kept from the first call.
        profile.clean();
        response = unit.getNextFeatureFromBusinessUnit(null, new FeatureResponseVO(Status.OK, profile));
        assertEquals(Status.WAITING, response.getStatus());
        assertNull(response.getFeature());
    }
}
