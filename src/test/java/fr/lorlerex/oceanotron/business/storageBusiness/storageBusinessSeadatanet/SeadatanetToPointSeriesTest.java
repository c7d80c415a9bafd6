/*
 * Runs the SeaDataNet point-series bean on a small ODV time-series file. It reuses
 * SeadatanetToProfileTest's start helper and metadata column strings, which replaces the
 * configuration with one dataset and starts again. Station B1 has three time steps in one day, and
 * B2 has one step a month later; rows starting with NO_META continue the station above. The test
 * first reads every series, including a value dropped by its QC flag, and then checks that a time
 * window cuts B1's steps and excludes B2.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet;

import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.SeadatanetToProfileTest.META;
import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.SeadatanetToProfileTest.NO_META;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.Features;
import fr.lorlerex.oceanotron.ServiceLocator;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SeadatanetToPointSeries from the start, on an ODV time series file written here. */
public class SeadatanetToPointSeriesTest {

    /**
     * start writes the ODV file and the configuration into this folder's root.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pointSeriesWithValuesAndQc() throws Exception {
        // After the ten metadata columns come time, depth, TEMP and PSAL, each followed by its
        // quality column. B1's 06:00 TEMP 10.5 carries flag 4.
        SeadatanetToProfileTest.start(folder.getRoot(), "sdnSeries", "SeadatanetToPointSeries",
                "//<DataType>TimeSeries</DataType>",
                META + "\tTime (time ISO8601) [yyyy-mm-ddThh:mm:ss.sss]\tQV:SEADATANET\tDepth [m]\tQV:SEADATANET\tTEMP [Deg C]\tQV:SEADATANET\tPSAL [psu]\tQV:SEADATANET",
                "M1\tB1\t*\t2011-01-01T00:00:00.000\t-2.0\t48.0\tCDI_T1\t486\t50\tmooring\t2011-01-01T00:00:00.000\t1\t10\t1\t10.0\t1\t35.0\t1",
                NO_META + "\t2011-01-01T06:00:00.000\t1\t10\t1\t10.5\t4\t35.1\t1",
                NO_META + "\t2011-01-01T12:00:00.000\t1\t10\t1\t11.0\t1\t35.2\t1",
                "M2\tB2\t*\t2011-02-01T00:00:00.000\t10.0\t50.0\tCDI_T2\t486\t60\tmooring\t2011-02-01T00:00:00.000\t1\t20\t1\t8.0\t1\t36.0\t1");
        // The session must be taken after start, so it reads the dataset just configured.
        SessionManager sm = ServiceLocator.instance().getSessionManager();
        sm.init(new QueryVO(), "sdnSeries");
        List<AbstractFeature> features = Features.collect(sm);
        assertEquals(2, features.size());
        // Features come in file order, so B1 is first.
        OceanotronPointSeriesFeatureVO b1 = (OceanotronPointSeriesFeatureVO) features.get(0);
        List<MeasureVO> times = b1.getTimeValues().getMeasureVOs();
        assertEquals(3, times.size());
        // Times are printed as UTC instants with milliseconds.
        assertEquals("2011-01-01T06:00:00.000Z", times.get(1).getValue().toString());
        List<MeasureVO> temp = b1.getMeasures("TEMP").getMeasureVOs();
        assertEquals(10.0, (Double) temp.get(0).getValue(), 0);
        // DISSEMINATED_QCFLAG 0,1,2 drops the value flagged 4
        assertTrue(((Double) temp.get(1).getValue()).isNaN());
        // The flag is kept as a char in the measure's metadata even when the value is replaced by
        // NaN.
        assertEquals('4', temp.get(1).getMetadataValues().get(0));

        // a time window opening after B1's first date keeps B1 with its later steps
        QueryVO window = new QueryVO();
        // The time criterion name depends on the feature type, so it is looked up for POINTSERIES.
        String t = CodeVO.spatioTempCode.t.getCriteriaName(FeatureType.POINTSERIES);
        // The window runs from 03:00 to 23:00 on B1's day. It keeps B1's 06:00 and 12:00 steps,
        // cuts its 00:00 step, and leaves B2 outside.
        window.getSpatiotemporalCriteria().add(new CriteriaSetVO("AND", t, Operator.GREATER_EQUAL, new DateTime("2011-01-01T03:00Z").getMillis()));
        window.getSpatiotemporalCriteria().add(new CriteriaSetVO("AND", t, Operator.LESS_EQUAL, new DateTime("2011-01-01T23:00Z").getMillis()));
        // A fresh session manager is taken and initialised for the second query.
        sm = ServiceLocator.instance().getSessionManager();
        sm.init(window, "sdnSeries");
        features = Features.collect(sm);
        assertEquals(1, features.size());
        times = ((OceanotronPointSeriesFeatureVO) features.get(0)).getTimeValues().getMeasureVOs();
        assertEquals("2011-01-01T06:00:00.000Z", times.get(0).getValue().toString());
        assertEquals(2, times.size());
    }
}
