/*
 * Runs the Argo profile storage unit from startup on a generated file. The setup writes two
 * profiles of three levels through ArgoTestFiles, then writes a configuration with the thesaurus,
 * quality protocol and phenomenon authority properties and a stored dataset whose FILE_NAME points
 * at that file, and starts Main. Each test builds a QueryVO and passes it to run, which also
 * checks the dataset's time range and the subsetted feature count. The tests then inspect ids,
 * platform code, z levels, values, adjusted values, quality flags and optional metadata.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo;

import static org.junit.Assert.assertEquals;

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
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/** Argo profiles from the start, on a file with two profiles and three levels. */
public class ArgoNetCDFToProfileTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        File conf = tmp.newFolder("conf");
        // The file is written first so that its path can be put into the FILE_NAME parameter of
        // the configuration below.
        File file = ArgoTestFiles.writeProfiles(new File(conf, "profiles.nc"));
        Files.write(new File(conf, "oceanotron-config.xml").toPath(), Arrays.asList("<oceanotron-config>",
                "  <property name='ArgoNetCDFToProfile.thesaurus' value='Argo'/>",
                "  <property name='ArgoNetCDFToProfile.qualityProtocol' value='Argo QC'/>",
                "  <property name='ArgoNetCDFToProfile.phenomenonAuthority' value='Argo'/>",
                "  <dataset id='profiles' type='STORED' bean='ArgoNetCDFToProfile'>",
                "    <parameter name='FILE_NAME' value='" + file.getPath() + "'/>",
                "  </dataset>",
                "</oceanotron-config>"));
        Files.write(new File(conf, "jdbc.properties").toPath(), Arrays.asList("# none"));
        Main.start(conf.getPath());
    }

    private static List<OceanotronProfileFeatureVO> run(QueryVO query) throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        sessionManager.init(query, "profiles");
        // Compares milliseconds rather than DateTime objects, because Joda's DateTime.equals also
        // compares chronology and zone, and the same instant in another zone would not be equal.
        assertEquals(new DateTime("2020-01-11T06:00:00Z").getMillis(),
                ((DateTime) sessionManager.getDataSetMetadata().getSpatioTemporalParameterRanges()
                        .get(SpatioTemporalAxisNames.T).getMaxValue()).getMillis());
        List<OceanotronProfileFeatureVO> features = Features.collect(sessionManager);
        // Checked after collecting, against the features actually pulled. The size is boxed so
        // that both sides go to assertEquals(Object, Object).
        assertEquals(Integer.valueOf(features.size()), sessionManager.getSubsettedMetadata().getNumberOfFeatures());
        return features;
    }

    private static QueryVO query(List<String> selection, CriteriaSetVO... criteria) {
        // Copied into ArrayLists because Arrays.asList is fixed-size and the query lists may be
        // changed in place. The id and value criteria lists stay empty.
        return new QueryVO(new ArrayList<String>(), new ArrayList<String>(selection),
                new ArrayList<CriteriaSetVO>(Arrays.asList(criteria)), new ArrayList<CriteriaSetVO>());
    }

    /**
     * A null metadata name reads the measure values; otherwise it reads the named metadata of each
     * measure, such as "TEMP.adjusted". The raw RecordVO yields Object elements, hence the cast.
     */
    private static List<Object> values(RecordVO record, String metadata) {
        List<Object> values = new ArrayList<Object>();
        for (Object m : record.getMeasureVOs()) {
            values.add(metadata == null ? ((MeasureVO) m).getValue() : ((MeasureVO) m).getMetadata(metadata));
        }
        return values;
    }

    @Test
    public void profilesWithTheirLevelsAdjustedValuesAndQc() throws Exception {
        List<OceanotronProfileFeatureVO> profiles = run(query(new ArrayList<String>()));
        assertEquals(2, profiles.size());
        OceanotronProfileFeatureVO second = profiles.get(1);
        assertEquals("2", second.getId());
        assertEquals("6900001", second.getPlatformCode());
        // Only two z levels come back for this profile, and the TEMP values, adjusted values and
        // flags below line up with them index by index.
        assertEquals(Arrays.asList((Object) 5.0, 60.0), values(second.getZValues(), null));
        RecordVO temp = second.getMeasures("TEMP");
        assertEquals(Arrays.asList((Object) 17.0, 11.5), values(temp, null));
        assertEquals(Arrays.asList((Object) 17.5, 12.0), values(temp, "TEMP.adjusted"));
        // The quality flags come back as text, "1" and "4", not as numbers.
        assertEquals(Arrays.asList((Object) "1", "4"), values(temp, "TEMP.quality_flag"));
        assertEquals(Arrays.asList((Object) 35.0, 35.2), values(second.getMeasures("PSAL"), null));
    }

    @Test
    public void timeCriterionAndSelectionSubset() throws Exception {
        // For a profile, time is a feature attribute (feature.t), not a record. The bound is given
        // in epoch milliseconds, which CriteriaParser compares with a DateTime's milliseconds, so
        // only profile "2" passes.
        CriteriaSetVO after = new CriteriaSetVO(null, "feature.t", Operator.GREATER_EQUAL,
                new DateTime("2020-01-05T00:00:00Z").getMillis());
        List<OceanotronProfileFeatureVO> profiles = run(query(Arrays.asList("feature.id", "feature.record.TEMP.value"), after));
        assertEquals(1, profiles.size());
        assertEquals("2", profiles.get(0).getId());
        // Selecting feature.id and the TEMP value keeps only the TEMP record, so PSAL is dropped
        // from the feature.
        assertEquals(Arrays.asList("TEMP"), new ArrayList<String>(profiles.get(0).getRecordVOs().keySet()));
    }

    @Test
    public void depthWindowInEitherOrderAndDataTypeText() throws Exception {
        // For a profile, z is the record axis, so the depth criteria use feature.record.z.value.
        // The window 10.0 to 60.0 includes both bounds.
        CriteriaSetVO from = new CriteriaSetVO(null, "feature.record.z.value", Operator.GREATER_EQUAL, 10.0);
        CriteriaSetVO to = new CriteriaSetVO(null, "feature.record.z.value", Operator.LESS_EQUAL, 60.0);
        // Both orders must give the same result, so the unit must not rely on the lower bound
        // coming first.
        for (CriteriaSetVO[] window : new CriteriaSetVO[][] {{from, to}, {to, from}}) {
            List<OceanotronProfileFeatureVO> profiles = run(query(new ArrayList<String>(), window));
            // Level 5.0 of the second profile falls below 10.0 and is removed. 60.0 stays because
            // LESS_EQUAL includes the bound; the first profile keeps only 50.0.
            assertEquals(Arrays.asList((Object) 50.0), values(profiles.get(0).getZValues(), null));
            assertEquals(Arrays.asList((Object) 60.0), values(profiles.get(1).getZValues(), null));
            // Subsetting levels must leave the feature's optional metadata, here data_type, in
            // place on both profiles.
            assertEquals("Argo profile", profiles.get(0).getOptionalMetadataMap().get("data_type"));
            assertEquals("Argo profile", profiles.get(1).getOptionalMetadataMap().get("data_type"));
        }
    }
}
