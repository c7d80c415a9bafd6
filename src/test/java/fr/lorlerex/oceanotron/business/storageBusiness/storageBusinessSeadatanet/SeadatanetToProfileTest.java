/*
 * Runs the SeaDataNet profile bean on an ODV profiles file, and provides the start helper and
 * column strings shared with the point-series test. Setup writes four stations from two cruises at
 * longitudes -5.5, 3.0, 20.0 and -30.0. The expected ids show profiles numbered from 0 in file
 * order. Tests query through SessionManager and check depths, values and QC flags, then dataset
 * and subset depth ranges, then longitude filtering with one or two bounds.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.Features;
import fr.lorlerex.oceanotron.Main;
import fr.lorlerex.oceanotron.ServiceLocator;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SeadatanetToProfile from the start, on an ODV profiles file written here. */
public class SeadatanetToProfileTest {

    /**
     * The folder root holds both the ODV file and the configuration written by start.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Ten metadata column headers; each station's first data row fills them.
     */
    static final String META = "Cruise\tStation\tType\tyyyy-mm-ddThh:mm:ss.sss\tLongitude [degrees_east]\tLatitude [degrees_north]"
            + "\tLOCAL_CDI_ID\tEDMO_code\tBot. Depth [m]\tPlatform_type";
    /**
     * Nine tabs make ten empty metadata cells, so a continuation row lines its data up under the
     * same headers as a station's first row.
     */
    static final String NO_META = "\t\t\t\t\t\t\t\t\t";

    /** Writes the ODV file and a configuration with one dataset, then starts as Main does. */
    static void start(File dir, String datasetId, String bean, String... odvLines) throws Exception {
        // The ODV file is named after the dataset id. The configuration is rewritten on every
        // call, so after each start only that one dataset exists.
        File odv = new File(dir, datasetId + ".txt");
        Files.write(odv.toPath(), Arrays.asList(odvLines));
        Files.write(new File(dir, "oceanotron-config.xml").toPath(), Arrays.asList("<oceanotron-config>",
                "<dataset id=\"" + datasetId + "\" type=\"STORED\" bean=\"" + bean + "\">",
                "<parameter name=\"ODVCOLLECTION_FILE\" value=\"" + odv.getPath() + "\"/>",
                "<parameter name=\"DISSEMINATED_QCFLAG\" value=\"0,1,2\"/>", "</dataset>", "</oceanotron-config>"));
        // Started only after both files are written, since the configuration points to the ODV
        // file.
        Main.start(dir.getPath());
    }

    /**
     * AND-joins a criterion named after the axis for the given feature type.
     */
    static CriteriaSetVO crit(CodeVO.spatioTempCode axis, FeatureType type, Operator op, Object value) {
        return new CriteriaSetVO("AND", axis.getCriteriaName(type), op, value);
    }

    @BeforeClass
    public static void startProfiles() throws Exception {
        // S1's first row has an empty depth with quality 9, followed by rows at 5 and 10 m where
        // 14.5 is flagged 4. S2 has depths 0 and 20, with an empty PSAL flagged 9 at 20 m.
        start(folder.getRoot(), "sdnProfiles", "SeadatanetToProfile",
                "//<DataType>Profiles</DataType>",
                META + "\tDepth [m]\tQV:SEADATANET\tTEMP [Deg C]\tQV:SEADATANET\tPSAL [psu]\tQV:SEADATANET",
                "C1\tS1\tC\t2010-05-01T12:30:00.000\t-5.5\t43.0\tCDI_P1\t486\t100\tship\t\t9\t15.0\t1\t35.0\t1",
                NO_META + "\t5\t1\t14.5\t4\t35.1\t1",
                NO_META + "\t10\t1\t14.0\t1\t35.2\t1",
                "C1\tS2\tC\t2010-05-02T06:00:00.000\t3.0\t44.0\tCDI_P2\t486\t200\tship\t0\t1\t16.0\t1\t36.0\t1",
                NO_META + "\t20\t1\t13.0\t1\t\t9",
                "C2\tS3\tC\t2010-06-01T00:00:00.000\t20.0\t40.0\tCDI_P3\t486\t300\tfloat\t0\t1\t17.0\t1\t37.0\t1",
                "C2\tS4\tC\t2010-06-02T00:00:00.000\t-30.0\t45.0\tCDI_P4\t486\t400\tfloat\t0\t1\t12.0\t1\t34.0\t1");
    }

    /**
     * A new session manager is initialised on the profile dataset for each query.
     */
    private static SessionManager session(QueryVO query) throws Exception {
        SessionManager sm = ServiceLocator.instance().getSessionManager();
        sm.init(query, "sdnProfiles");
        return sm;
    }

    @Test
    public void profilesWithValuesAndQc() throws Exception {
        SessionManager sm = session(new QueryVO());
        List<AbstractFeature> features = Features.<AbstractFeature>collect(sm);
        assertEquals(4, features.size());
        OceanotronProfileFeatureVO s1 = (OceanotronProfileFeatureVO) features.get(0);
        assertEquals("2010-05-01T12:30:00.000Z", s1.getTime().toString());
        assertEquals(-5.5, ((LonLatPosition) s1.getLocation()).getLongitude(), 0);
        List<MeasureVO> z = s1.getZValues().getMeasureVOs();
        // The row without a depth is left out, so S1's first z is 5 and index 0 of TEMP is the 5 m
        // value.
        assertEquals(Arrays.asList(5.0, 10.0), Arrays.asList(z.get(0).getValue(), z.get(1).getValue()));
        List<MeasureVO> temp = s1.getMeasures("TEMP").getMeasureVOs();
        // DISSEMINATED_QCFLAG 0,1,2 drops the value flagged 4
        assertTrue(((Double) temp.get(0).getValue()).isNaN());
        // The flag stays as a char even though its value became NaN.
        assertEquals('4', temp.get(0).getMetadataValues().get(0));
        assertEquals(14.0, (Double) temp.get(1).getValue(), 0);
        assertEquals('1', temp.get(1).getMetadataValues().get(0));
    }

    @Test
    public void metadataRangesAndFirstId() throws Exception {
        // the first depth of the file is missing: the dataset's depth range still covers the others
        SessionManager sm = session(new QueryVO());
        ParameterRangeVO z = sm.getDataSetMetadata().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);
        // S1's missing depth is ignored, and S2's 0 and 20 bound the range.
        assertEquals(Arrays.asList(0.0, 20.0), Arrays.asList(z.getMinValue(), z.getMaxValue()));

        QueryVO query = new QueryVO();
        // Latitude ≥ 43.5 keeps S2 (44.0) and S4 (45.0) and drops S1 (43.0) and S3 (40.0).
        query.getSpatiotemporalCriteria().add(crit(CodeVO.spatioTempCode.y, FeatureType.PROFILE, Operator.GREATER_EQUAL, 43.5));
        sm = session(query);
        assertEquals(2, Features.<AbstractFeature>collect(sm).size());
        SubsettedFeatureCollectionMetadataVO subsetted = sm.getSubsettedMetadata();
        // The first match is S2, the second profile of the file, hence 1.
        assertEquals(Integer.valueOf(1), subsetted.getFirstFeaturetIdInPage());
        z = subsetted.getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);
        // The subset's depth range comes from S2 (0 to 20); S4 adds only 0.
        assertEquals(Arrays.asList(0.0, 20.0), Arrays.asList(z.getMinValue(), z.getMaxValue()));
    }

    @Test
    public void boundingBoxAcrossNegativeLongitudes() throws Exception {
        // Bounds -10 to 5 keep S1 (-5.5) and S2 (3.0).
        assertEquals(Arrays.asList("0", "1"), idsByLongitude(Operator.GREATER_EQUAL, -10.0, Operator.LESS_EQUAL, 5.0));
    }

    /** Ids of the profiles fitting longitude criteria given as operator, value pairs. */
    private static List<String> idsByLongitude(Object... opsAndValues) throws Exception {
        // Arguments alternate operator then value, so the list needs an even length.
        QueryVO query = new QueryVO();
        for (int i = 0; i < opsAndValues.length; i += 2) {
            query.getSpatiotemporalCriteria().add(crit(CodeVO.spatioTempCode.x, FeatureType.PROFILE, (Operator) opsAndValues[i], opsAndValues[i + 1]));
        }
        List<String> ids = new ArrayList<>();
        for (AbstractFeature f : Features.<AbstractFeature>collect(session(query))) {
            ids.add(f.getId());
        }
        return ids;
    }

    @Test
    public void longitudeBoundAloneOrEqualBounds() throws Exception {
        // ≥ 0 keeps S2 (3.0) and S3 (20.0).
        assertEquals(Arrays.asList("1", "2"), idsByLongitude(Operator.GREATER_EQUAL, 0.0));
        // Lowering the bound to -10 adds S1 (-5.5) but not S4 (-30.0).
        assertEquals(Arrays.asList("0", "1", "2"), idsByLongitude(Operator.GREATER_EQUAL, -10.0));
        // ≤ 5 keeps S1, S2 and S4 and drops S3 (20.0).
        assertEquals(Arrays.asList("0", "1", "3"), idsByLongitude(Operator.LESS_EQUAL, 5.0));
        // Equal bounds at 3.0 still match S2, whose longitude equals both bounds.
        assertEquals(Arrays.asList("1"), idsByLongitude(Operator.GREATER_EQUAL, 3.0, Operator.LESS_EQUAL, 3.0));
        // The full -180 to 180 range keeps all four profiles.
        assertEquals(4, idsByLongitude(Operator.GREATER_EQUAL, -180.0, Operator.LESS_EQUAL, 180.0).size());
    }
}
