/*
 * Checks CriteriaParser.evaluate on single values: boxed numbers of any type, dates, epoch
 * milliseconds and text, compared under each Operator. It also checks evaluate on a MeasureVO
 * against a list of criteria, and multiEvaluateContains on semicolon-separated name lists.
 */
package fr.lorlerex.oceanotron.valueObject.query;

import static fr.lorlerex.oceanotron.valueObject.query.CriteriaParser.evaluate;
import static fr.lorlerex.oceanotron.valueObject.query.CriteriaParser.multiEvaluateContains;
import static fr.lorlerex.oceanotron.valueObject.query.Operator.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class CriteriaParserTest {

    @Test
    public void numbersOfAnyTypeCompareByValue() {
        // Values are compared across boxed types, so a Double is compared with an Integer.
        assertTrue(evaluate(20.3d, GREATER, 20));
        assertFalse(evaluate(20, GREATER, 20d));
        assertTrue(evaluate(20, GREATER_EQUAL, 20d));
        assertTrue(evaluate(10200d, LESS_EQUAL, 10200));
        // A Float of 10300 against a Double of 10200 fails LESS_EQUAL.
        assertFalse(evaluate(10300f, LESS_EQUAL, 10200d));
        assertTrue(evaluate(5L, LESS, 5.5));
        assertFalse(evaluate(5.5, LESS, 5L));
        assertTrue(evaluate((short) 3, EQUAL, 3.0));
        // -0.0 equals 0, so the match goes by numeric value; Double.equals would tell the two
        // zeros apart.
        assertTrue(evaluate(-0.0, EQUAL, 0));
        assertTrue(evaluate(3, NOT_EQUAL, 4));
        assertFalse(evaluate(3.0, NOT_EQUAL, 3));
    }

    @Test
    public void nanAndNullNeverMatch() {
        // For every operator, NOT_EQUAL included, NaN on either side, the text "NaN" or a null
        // value gives false. NOT_EQUAL is therefore not simply the negation of EQUAL.
        for (Operator operator : Operator.values()) {
            assertFalse(evaluate(Double.NaN, operator, 1d));
            assertFalse(evaluate(1d, operator, Float.NaN));
            assertFalse(evaluate("NaN", operator, 1));
            assertFalse(evaluate(null, operator, 1));
        }
    }

    @Test
    public void datesCompareByInstantAlsoWithEpochMilliseconds() {
        DateTime time = new DateTime(1010000000000L);
        assertTrue(evaluate(time, LESS, new DateTime(1020000000000L)));
        assertFalse(evaluate(time, GREATER, new DateTime(1020000000000L)));
        // The same instant given with a +2 hour offset is still EQUAL, so dates compare by
        // instant, not by fields.
        assertTrue(evaluate(time, EQUAL, new DateTime(1010000000000L, DateTimeZone.forOffsetHours(2))));
        // index times are epoch milliseconds held in a double or a long
        assertTrue(evaluate(1010000000000d, GREATER_EQUAL, time));
        // One millisecond before the instant fails GREATER_EQUAL.
        assertFalse(evaluate(1009999999999d, GREATER_EQUAL, time));
        assertTrue(evaluate(1010000000000L, EQUAL, new Date(1010000000000L)));
    }

    @Test
    public void textComparesAsNumberWhenNumericElseAsText() {
        assertTrue(evaluate(100d, EQUAL, "100.0"));
        assertTrue(evaluate("1", EQUAL, 1));
        // "9" is less than "10" numerically; as text it would be greater.
        assertTrue(evaluate("9", LESS, "10"));
        assertTrue(evaluate("ABC", LESS, "ABD"));
        // Text comparison is case sensitive.
        assertFalse(evaluate("ABC", EQUAL, "abc"));
        // Non-numeric text against a number still counts as NOT_EQUAL.
        assertTrue(evaluate("ABC", NOT_EQUAL, 1));
    }

    @Test
    public void measureCriteriaTestTheValueOrTheNamedMetadata() {
        // The metadata names z.quality_flag and z.adjusted pair by position with the metadata
        // values "1" and 100d below.
        RecordVO<Double> z = new RecordVO<Double>(null,
                new RecordMetadataVO("dbar", new ArrayList<String>(Arrays.asList("z.quality_flag", "z.adjusted"))));
        MeasureVO measure = new MeasureVO(10100d, new ArrayList<Object>(Arrays.asList("1", 100d)), z);
        List<CriteriaSetVO> criterias = Arrays.asList(
                new CriteriaSetVO("AND", "feature.record.z.value", GREATER, 10000),
                new CriteriaSetVO("AND", "feature.record.z.value", LESS_EQUAL, 10200d),
                new CriteriaSetVO("AND", "feature.record.z.quality_flag", EQUAL, 1),
                new CriteriaSetVO("AND", "feature.record.z.adjusted", EQUAL, "100.0"));
        // 10100 passes both z.value bounds, > 10000 and <= 10200.
        assertTrue(evaluate(measure, criterias, "feature.record.z.value"));
        assertTrue(evaluate(measure, criterias, "feature.record.z.quality_flag"));
        assertTrue(evaluate(measure, criterias, "feature.record.z.adjusted"));
        // No criterion names TEMP, so it passes.
        assertTrue(evaluate(measure, criterias, "feature.record.TEMP.value"));

        // 10300 breaks the bound <= 10200.
        measure.setValue(10300d);
        assertFalse(evaluate(measure, criterias, "feature.record.z.value"));
        measure.setMetadata("z.quality_flag", "4");
        // The flag "4" fails EQUAL 1, while z.adjusted still passes, so each name is tested only
        // against its own criteria.
        assertFalse(evaluate(measure, criterias, "feature.record.z.quality_flag"));
        assertTrue(evaluate(measure, criterias, "feature.record.z.adjusted"));
    }

    @Test
    public void listCriterionNeedsOneOfItsNamesOrNoneForNotEqual() {
        List<String> names = Arrays.asList("TEMP", "PSAL");
        // "DOXY;PSAL" lists two names; EQUAL needs at least one of them among the names, and PSAL
        // is there.
        assertTrue(multiEvaluateContains(names, new CriteriaSetVO("AND", "feature.phenomenon_list", EQUAL, "DOXY;PSAL")));
        assertFalse(multiEvaluateContains(names, new CriteriaSetVO("AND", "feature.phenomenon_list", EQUAL, "DOXY")));
        // NOT_EQUAL needs none of the listed names among the names: DOXY is absent, TEMP is
        // present.
        assertTrue(multiEvaluateContains(names, new CriteriaSetVO("AND", "feature.phenomenon_list", NOT_EQUAL, "DOXY")));
        assertFalse(multiEvaluateContains(names, new CriteriaSetVO("AND", "feature.phenomenon_list", NOT_EQUAL, "TEMP")));
    }
}
