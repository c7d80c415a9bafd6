/*
 * Checks the CORA point series dataset end to end. A class rule folder receives the tree and
 * configuration from CoraTestFiles, Main.start loads them, and each test queries through the
 * query, ids, values and crit helpers of CORANetCDFToProfileTest. The mooring MOOR01 in the TS
 * index gives one series per depth level: "1_0" is the 1 m series and "1_1" the 10 m series. Every
 * query re-initialises the one session manager taken from the ServiceLocator.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.CORANetCDFToProfileTest.crit;
import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.CORANetCDFToProfileTest.ids;
import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.CORANetCDFToProfileTest.query;
import static fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.CORANetCDFToProfileTest.values;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/** CORA point series from the start, on the files of CoraTestFiles. */
public class CORANetCDFToPointSeriesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The tree and the configuration go to separate folders. The configuration's ROOT_FOLDER holds
     * the path of root, and Main.start reads conf before any test queries.
     */
    @BeforeClass
    public static void start() throws Exception {
        File root = tmp.newFolder("cora");
        CoraTestFiles.writeTree(root);
        File conf = tmp.newFolder("conf");
        CoraTestFiles.writeConfiguration(conf, root);
        Main.start(conf.getPath());
    }

    @Test
    public void oneSeriesPerLevelWithTimesValuesAndQc() throws Exception {
        // With no criteria, the three TS index rows of MOOR01 (days 0, 1 and 2) become two series,
        // one per level, each holding every time step.
        List<AbstractFeature> features = query("coraPointSeries", Arrays.asList(CORANetCDFToProfileTest.TEMP),
                Collections.<CriteriaSetVO>emptyList(), Collections.<CriteriaSetVO>emptyList());
        assertEquals(Arrays.asList("1_0", "1_1"), ids(features));
        OceanotronPointSeriesFeatureVO top = (OceanotronPointSeriesFeatureVO) features.get(0);
        assertEquals("MOOR01", top.getPlatformCode());
        assertEquals(1.0, top.getZ(), 0);
        assertEquals(3, top.getTimeValues().getMeasureVOs().size());
        // The time units are the JULD phenomenon unit of the configuration, "days since
        // 1950-01-01", not the longer JULD units attribute written in the file.
        assertEquals("days since 1950-01-01", top.getTimeValues().getRecordMetadataVO().getUnitsOfMeasure());
        assertEquals(Arrays.<Object>asList(14.0, 15.0, 16.0), values(top.getRecordVOs().get("sea_water_temperature"), false));
        // With qc true, values reads the first metadata value of each measure. The TEMP_QC of the
        // 1 m level is 1 at all three steps.
        assertEquals(Arrays.<Object>asList(1.0, 1.0, 1.0), values(top.getRecordVOs().get("sea_water_temperature"), true));
        // the last time step has no disseminated value at 10 m
        OceanotronPointSeriesFeatureVO bottom = (OceanotronPointSeriesFeatureVO) features.get(1);
        assertEquals(10.0, bottom.getZ(), 0);
        // The third step at 10 m is FILL with TEMP_QC 9, which is outside DISSEMINATED_QCFLAG 1,2,
        // so only 12 and 13 remain of the three steps.
        assertEquals(Arrays.<Object>asList(12.0, 13.0), values(bottom.getRecordVOs().get("sea_water_temperature"), false));
    }

    @Test
    public void boundingBoxAndTemperatureCriterionSubset() throws Exception {
        List<String> temp = Arrays.asList(CORANetCDFToProfileTest.TEMP);
        List<CriteriaSetVO> none = Collections.<CriteriaSetVO>emptyList();
        // MOOR01 sits at longitude 3, so X greater than 5 keeps nothing and X less than 5 keeps
        // both series.
        assertEquals(0, query("coraPointSeries", temp,
                Arrays.asList(crit(CORANetCDFToPointSeriesSession.X_NAME, Operator.GREATER, 5)), none).size());
        assertEquals(2, query("coraPointSeries", temp,
                Arrays.asList(crit(CORANetCDFToPointSeriesSession.X_NAME, Operator.LESS, 5)), none).size());
        // point series criteria names (feature.z) reach their table column
        assertEquals(Arrays.asList("1_1"), ids(query("coraPointSeries", temp,
                Arrays.asList(crit(CORANetCDFToPointSeriesSession.Z_NAME, Operator.GREATER_EQUAL, 5)), none)));
        // only the 1 m series has a TEMP above 15.5; it keeps its times aligned with its values
        List<AbstractFeature> warm = query("coraPointSeries", temp, none,
                Arrays.asList(crit(CORANetCDFToProfileTest.TEMP, Operator.GREATER, 15.5)));
        // TEMP above 15.5 holds only for the value 16 at the third step of the 1 m series; the 10
        // m series peaks at 13.
        assertEquals(Arrays.asList("1_0"), ids(warm));
        OceanotronPointSeriesFeatureVO series = (OceanotronPointSeriesFeatureVO) warm.get(0);
        // The value criterion picks the series but does not trim it, so all three times and all
        // three values stay.
        assertEquals(3, series.getTimeValues().getMeasureVOs().size());
        assertEquals(3, series.getRecordVOs().get("sea_water_temperature").getMeasureVOs().size());
    }

    @Test
    public void everyTimeAndZCriterionHoldsAndValueCriteriaReadTheirParameter() throws Exception {
        List<String> temp = Arrays.asList(CORANetCDFToProfileTest.TEMP);
        List<CriteriaSetVO> none = Collections.<CriteriaSetVO>emptyList();
        // Time criteria here take milliseconds since the epoch. 2020-01-02 is day 1 of the tree,
        // the time of the second TS index row.
        double day1 = new DateTime("2020-01-02T00:00:00Z").getMillis();
        // the series keeps the id of its platform's first row under a time criterion
        List<AbstractFeature> day = query("coraPointSeries", temp, Arrays.asList(
                crit(CORANetCDFToPointSeriesSession.T_NAME, Operator.GREATER_EQUAL, day1),
                crit(CORANetCDFToPointSeriesSession.T_NAME, Operator.LESS_EQUAL, day1)), none);
        // Both bounds equal day1, so only the middle time step is left in each series, yet the ids
        // stay "1_0" and "1_1".
        assertEquals(Arrays.asList("1_0", "1_1"), ids(day));
        assertEquals(1, ((OceanotronPointSeriesFeatureVO) day.get(0)).getTimeValues().getMeasureVOs().size());
        // A depth between 5 and 20 keeps only the 10 m level.
        assertEquals(Arrays.asList("1_1"), ids(query("coraPointSeries", temp, Arrays.asList(
                crit(CORANetCDFToPointSeriesSession.Z_NAME, Operator.GREATER_EQUAL, 5),
                crit(CORANetCDFToPointSeriesSession.Z_NAME, Operator.LESS_EQUAL, 20)), none)));
        // With no selected parameter, the TEMP criterion still reads TEMP and keeps the 1 m
        // series, as in the previous test.
        assertEquals(Arrays.asList("1_0"), ids(query("coraPointSeries", Collections.<String>emptyList(), none,
                Arrays.asList(crit(CORANetCDFToProfileTest.TEMP, Operator.GREATER, 15.5)))));
    }

    @Test
    public void seriesIdCanBeAskedForAndMetadataCountsSeries() throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        // The id list is the first QueryVO argument. The shared query helper always passes it
        // empty, so this test builds its own QueryVO.
        sessionManager.init(new QueryVO(new ArrayList<String>(Arrays.asList("1_1")), new ArrayList<String>(),
                new ArrayList<CriteriaSetVO>(), new ArrayList<CriteriaSetVO>()), "coraPointSeries");
        // The dataset metadata counts the two series of the whole dataset, while collect returns
        // only the requested one.
        assertEquals(2, sessionManager.getDataSetMetadata().getNumberOfFeatures().intValue());
        assertEquals(Arrays.asList("1_1"), ids(Features.collect(sessionManager)));
    }

    @Test
    public void qualityFlagAloneSelectsEverySeries() throws Exception {
        // Selecting only the TEMP quality flag, with no value and no criteria, still yields both
        // series.
        assertEquals(Arrays.asList("1_0", "1_1"), ids(query("coraPointSeries",
                Arrays.asList("feature.record.TEMP.quality_flag"), Collections.<CriteriaSetVO>emptyList(),
                Collections.<CriteriaSetVO>emptyList())));
    }
}
