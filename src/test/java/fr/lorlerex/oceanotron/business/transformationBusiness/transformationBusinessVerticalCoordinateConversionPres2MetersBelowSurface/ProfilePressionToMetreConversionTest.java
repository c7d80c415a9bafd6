/*
 * Tests the unit that turns Argo pressure levels into depths in metres and updates the vertical
 * CRS, the units and the z range. The chain test checks the converted values and the z.adjusted
 * metadata. It also checks the units and CRS on features and metadata, and the z range against
 * DEPTH_MIN and DEPTH_MAX. The other test checks depthConv, which takes pressure and then
 * latitude, on two fixed values.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface;

import static org.junit.Assert.assertEquals;

import fr.lorlerex.oceanotron.business.transformationBusiness.Chain;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ProfilePressionToMetreConversion from the start over the Argo PRES profiles (first one at 45.5N). */
public class ProfilePressionToMetreConversionTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pressureBecomesDepth() throws Exception {
        Chain.start(folder.getRoot(),
                "<transformationUnit id=\"toDepth\" bean=\"ProfilePressionToMetreConversion\">"
                        + "<parameter name=\"DEPTH_MIN\" value=\"0\"/><parameter name=\"DEPTH_MAX\" value=\"200\"/></transformationUnit>",
                Chain.argo(folder.getRoot(), "argoDepth", "toDepth"));
        Chain chain = new Chain();
        List<AbstractFeature> features = chain.run("argoDepth", Chain.query());
        OceanotronProfileFeatureVO first = (OceanotronProfileFeatureVO) features.get(0);
        // Index 2 is the third and deepest level of the first profile.
        MeasureVO deepest = first.getZValues().getMeasureVOs().get(2);
        // Both z and its adjusted value are converted, each checked within 0.001 m.
        assertEquals(99.160, (Double) deepest.getValue(), 1e-3);
        assertEquals(99.655, (Double) deepest.getMetadata("z.adjusted"), 1e-3);
        assertEquals("m", first.getZValues().getRecordMetadataVO().getUnitsOfMeasure());
        assertEquals(OceanotronCRS.VERTICAL_DEPTH(), first.getZCoordinateReferenceSystem());

        DataSetFeatureCollectionMetadataVO metadata = chain.sessionManager.getDataSetMetadata();
        ParameterRangeVO z = metadata.getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);
        // The dataset z range matches DEPTH_MIN and DEPTH_MAX, 0 and 200.
        assertEquals("0.0 .. 200.0", z.getMinValue() + " .. " + z.getMaxValue());
        assertEquals("m", metadata.getRecordMetadatas().get("z").getUnitsOfMeasure());
        assertEquals(OceanotronCRS.VERTICAL_DEPTH(),
                chain.sessionManager.getSubsettedMetadata().getSpatioTemporalParameterCRSs().get(SpatioTemporalAxisNames.Z));
    }

    /** UNESCO 1983 check value (9712.653 m for 10000 dbar at 30 degrees) and about 9.9 m for 10 dbar at 45N. */
    @Test
    public void unescoFormula() {
        assertEquals(9712.653, ProfilePressionToMetreConversionImpl.depthConv(10000, 30), 1e-3);
        // The shallow case is checked within 0.01 m.
        assertEquals(9.92, ProfilePressionToMetreConversionImpl.depthConv(10, 45), 1e-2);
    }
}
