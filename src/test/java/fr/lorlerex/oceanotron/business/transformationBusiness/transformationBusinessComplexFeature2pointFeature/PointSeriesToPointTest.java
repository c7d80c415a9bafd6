/*
 * Tests the unit that turns each time series into one point feature per time step. The first test
 * writes a two-station SeaDataNet ODV file to a temporary folder and starts a chain whose dataset
 * reads that file and passes each series through the unit. It then checks every point and the
 * dataset and subset metadata. The other two tests give hand-built series straight to the unit,
 * with a null first argument, to check how time metadata are chosen and what a series with no step
 * answers.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.business.transformationBusiness.Chain;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PointSeriesToPoint from the start over SeaDataNet ODV time series (3 and 2 time steps). */
public class PointSeriesToPointTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Ten tabs leave the ten station columns, Cruise through Platform_type, blank, so a row that
     * starts with it is read as one more time step of the station above rather than a new station.
     */
    private static final String EMPTY = "\t\t\t\t\t\t\t\t\t\t";

    /** Each series is buffered and given point by point: the chain asks the unit again before pulling the next series. */
    @Test
    public void onePointPerTimeStep() throws Exception {
        File odv = folder.newFile("series.txt");
        // Station M1 has three steps six hours apart and M2 has two steps one day apart; the last
        // TEMP value carries flag 2, which DISSEMINATED_QCFLAG 0,1,2 lets through.
        Files.write(odv.toPath(), Arrays.asList("//<DataType>TimeSeries</DataType>",
                "Cruise\tStation\tType\tyyyy-mm-ddThh:mm:ss.sss\tLongitude [degrees_east]\tLatitude [degrees_north]\tLOCAL_CDI_ID"
                        + "\tEDMO_code\tBot. Depth [m]\tPlatform_type\tTime (time ISO8601) [yyyy-mm-ddThh:mm:ss.sss]\tQV:SEADATANET"
                        + "\tDepth [m]\tQV:SEADATANET\tTEMP [Deg C]\tQV:SEADATANET",
                "M1\tB1\t*\t2011-01-01T00:00:00.000\t-2.0\t48.0\tCDI_1\t486\t50\tmooring" + "\t2011-01-01T00:00:00.000\t1\t10\t1\t10.0\t1",
                EMPTY + "2011-01-01T06:00:00.000\t1\t10\t1\t10.5\t1",
                EMPTY + "2011-01-01T12:00:00.000\t1\t10\t1\t11.0\t1",
                "M2\tB2\t*\t2011-02-01T00:00:00.000\t10.0\t50.0\tCDI_2\t486\t60\tmooring" + "\t2011-02-01T00:00:00.000\t1\t20\t1\t8.0\t1",
                EMPTY + "2011-02-02T00:00:00.000\t1\t20\t1\t8.5\t2"));
        // POINTS_NUMBER is 5, the total of the 3 + 2 time steps, and the metadata checks below
        // expect that same count.
        Chain.start(folder.getRoot(),
                "<transformationUnit id=\"toPoints\" bean=\"PointSeriesToPoint\"><parameter name=\"POINTS_NUMBER\" value=\"5\"/></transformationUnit>",
                "<dataset id=\"sdnPoints\" type=\"TRANSFORMED\" bean=\"SeadatanetToPointSeries\">"
                        + "<parameter name=\"ODVCOLLECTION_FILE\" value=\"" + odv.getPath() + "\"/>"
                        + "<parameter name=\"DISSEMINATED_QCFLAG\" value=\"0,1,2\"/><useTransformationUnit ref=\"toPoints\"/></dataset>");
        Chain chain = new Chain();
        List<AbstractFeature> points = chain.run("sdnPoints", Chain.query());
        List<String> summary = new ArrayList<String>();
        for (AbstractFeature f : points) {
            OceanotronPointFeatureVO p = (OceanotronPointFeatureVO) f;
            // substring(5, 13) keeps the month, day and hour of the time string:
            // 2011-01-01T06:00:00.000Z gives 01-01T06.
            summary.add(p.getId() + "@" + p.getTime().toString().substring(5, 13) + "=" + p.getMeasures("TEMP").getMeasureVOs().get(0).getValue()
                    + "/" + p.getOptionalMetadataMap().get("t_quality_flag"));
        }
        // The expected ids pair the station position with the step position, 00 to 02 for M1 and
        // 10 and 11 for M2, in file order. t_quality_flag is 1 for every point, even the second M2
        // point whose TEMP flag is 2, so it does not follow the TEMP flag.
        assertEquals("[00@01-01T00=10.0/1, 01@01-01T06=10.5/1, 02@01-01T12=11.0/1, 10@02-01T00=8.0/1, 11@02-02T00=8.5/1]",
                summary.toString());

        // The full dataset metadata and the subset metadata both report the 5 points, and
        // t_quality_flag is listed among the feature metadata names.
        DataSetFeatureCollectionMetadataVO metadata = chain.sessionManager.getDataSetMetadata();
        assertEquals(5, metadata.getNumberOfFeatures().intValue());
        assertTrue(metadata.getFeatureMetadatas().contains("t_quality_flag"));
        assertEquals(5, chain.sessionManager.getSubsettedMetadata().getNumberOfFeatures().intValue());
    }

    /** Time metadata names that transcode alike each take the value at their own position. */
    @Test
    public void timeMetadataTakenAtTheirPosition() throws Exception {
        OceanotronPointSeriesFeatureVO series = new OceanotronPointSeriesFeatureVO();
        // The two names sit at positions 0 and 1, and the single measure holds first and second in
        // that order. The assertion expects t_qc to get second, the value at its own position, and
        // not the first value found.
        RecordVO time = new RecordVO(new ArrayList<MeasureVO>(), new RecordMetadataVO("", Arrays.asList("t.qc", "t_qc")));
        time.getMeasureVOs().add(new MeasureVO(new DateTime(0), Arrays.<Object>asList("first", "second"), time));
        series.setTimeValues(time);
        series.setRecordVOs(new HashMap<String, RecordVO>());
        FeatureResponseVO response = new PointSeriesToPointImpl().getNextFeatureFromBusinessUnit(null, new FeatureResponseVO(Status.OK, series));
        assertEquals("second", response.getFeature().getOptionalMetadataMap().get("t_qc"));
    }

    /** A series without time step gives no point: the unit answers WAITING and the chain pulls the next series. */
    @Test
    public void seriesWithoutTimeStepGivesNoPoint() throws Exception {
        OceanotronPointSeriesFeatureVO series = new OceanotronPointSeriesFeatureVO();
        series.setTimeValues(new RecordVO(new ArrayList<MeasureVO>(), new RecordMetadataVO("", new ArrayList<String>())));
        series.setRecordVOs(new HashMap<String, RecordVO>());
        FeatureResponseVO response = new PointSeriesToPointImpl().getNextFeatureFromBusinessUnit(null, new FeatureResponseVO(Status.OK, series));
        assertEquals(Status.WAITING, response.getStatus());
        assertNull(response.getFeature());
    }
}
