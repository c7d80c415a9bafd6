/*
 * Tests the Comparator helpers that order numbers of mixed types, dates and positions, and that
 * find minimum and maximum values over a record. The cases cover NaN, null and infinity, and
 * values that are equal across number types. They also cover ranges that skip NaN measures, the
 * longitude and latitude bounds of positions, and dates taken both as values and as whole
 * measures.
 */
package fr.lorlerex.oceanotron.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

public class ComparatorTest {

    /**
     * Builds a record whose measures refer back to it, and sets the measure list once all measures
     * exist.
     */
    private static RecordVO<Object> record(Object... values) {
        RecordVO<Object> record = new RecordVO<Object>();
        List<MeasureVO> measures = new ArrayList<MeasureVO>();
        for (Object value : values) {
            measures.add(new MeasureVO(value, new ArrayList<Object>(), record));
        }
        record.setMeasureVOs(measures);
        return record;
    }

    @Test
    public void nanNeverWinsAndAnyNumberBeatsNanOrNothing() {
        // A NaN first argument always loses. A number as first argument wins against NaN or null,
        // and a finite value counts as a minimum against positive infinity.
        assertFalse(Comparator.isMin(Double.NaN, 5d));
        assertFalse(Comparator.isMax(Double.NaN, 5d));
        assertTrue(Comparator.isMin(5d, Double.NaN));
        assertTrue(Comparator.isMax(5, Double.NaN));
        assertTrue(Comparator.isMin(3f, null));
        assertTrue(Comparator.isMin(10100d, Double.POSITIVE_INFINITY));
    }

    @Test
    public void mixedNumberTypesCompareByValue() {
        assertTrue(Comparator.isMin(3, 3.5d));
        assertFalse(Comparator.isMin(4L, 3.5f));
        assertTrue(Comparator.isMax(4L, 3.5f));
        // 3.5 is exact in float, so 3.5 and 3.5f are equal, and isMax, being strict, answers
        // false.
        assertFalse(Comparator.isMax(3.5, 3.5f));
        assertTrue(Comparator.compare(Double.POSITIVE_INFINITY, 10100d) > 0);
        assertEquals(0, Comparator.compare(5, 5.0));
    }

    @Test
    public void recordRangesSkipNaN() {
        RecordVO<Object> record = record(Double.NaN, 20.3, 15.2, Double.NaN, 30.5);
        assertEquals(15.2, Comparator.minValue(record));
        assertEquals(30.5, Comparator.maxValue(record));
        // When every value is NaN, the minimum is NaN itself.
        assertEquals(Double.NaN, Comparator.minValue(record(Double.NaN, Double.NaN)));

        RecordVO<Object> positions = record(new LonLatPositionImpl(30, 40), new LonLatPositionImpl(Double.NaN, Double.NaN),
                new LonLatPositionImpl(-170, 41));
        // The NaN position is skipped, leaving longitudes -170 and 30 and latitudes 40 and 41.
        assertEquals(-170d, Comparator.minLonValue(positions), 0);
        assertEquals(30d, Comparator.maxLonValue(positions), 0);
        assertEquals(40d, Comparator.minLatValue(positions), 0);
        assertEquals(41d, Comparator.maxLatValue(positions), 0);
    }

    @Test
    public void datesOrderByInstant() {
        DateTime early = new DateTime(1010000000000L), late = new DateTime(1040000000000L);
        assertTrue(Comparator.isMinDate(early, late));
        assertFalse(Comparator.isMinDate(late, early));
        assertTrue(Comparator.isMaxDate(late, early));
        assertTrue(Comparator.isMaxDate(late, null));
        assertFalse(Comparator.isMinDate(null, late));

        RecordVO<Object> times = record(new DateTime(1020000000000L), late, early);
        // minDateValue returns the DateTime itself and minDate returns the measure that holds it;
        // both give the same instance.
        assertSame(early, Comparator.minDateValue(times));
        assertSame(late, Comparator.maxDateValue(times));
        assertSame(early, Comparator.minDate(times).getValue());
        assertSame(late, Comparator.maxDate(times).getValue());
        // isMin also accepts DateTime values.
        assertTrue(Comparator.isMin(early, late));
    }
}
