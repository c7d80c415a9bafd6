package fr.lorlerex.oceanotron.util;

import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;

import java.util.Date;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;

/**
 * Comparisons of measured values for ranges and criteria. Numbers of any type, numeric text,
 * Joda instants and java.util.Date (as epoch milliseconds) compare by value. NaN never becomes
 * a minimum or a maximum.
 */
public class Comparator {

    private Comparator() {
    }

    /** The value as a number (instants and dates as epoch milliseconds), or null if it is none. */
    public static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof ReadableInstant || value instanceof Date) {
            return (double) (value instanceof Date ? ((Date) value).getTime() : ((ReadableInstant) value).getMillis());
        }
        try {
            return value == null ? null : Double.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** True when value is a number below current; a null, NaN or non-numeric current is beaten by any number. */
    public static boolean isMin(Object value, Object current) {
        Double a = toDouble(value), b = toDouble(current);
        return a != null && !a.isNaN() && (b == null || b.isNaN() || a < b);
    }

    /** True when value is a number above current; a null, NaN or non-numeric current is beaten by any number. */
    public static boolean isMax(Object value, Object current) {
        Double a = toDouble(value), b = toDouble(current);
        return a != null && !a.isNaN() && (b == null || b.isNaN() || a > b);
    }

    /** True when date is before current, or current is null. */
    public static boolean isMinDate(DateTime date, DateTime current) {
        return date != null && (current == null || date.isBefore(current));
    }

    /** True when date is after current, or current is null. */
    public static boolean isMaxDate(DateTime date, DateTime current) {
        return date != null && (current == null || date.isAfter(current));
    }

    /**
     * Compares two values: by value when both are numbers (see {@link #toDouble}; 0.0 equals -0.0,
     * NaN is above every number), else as text.
     */
    public static int compare(Object a, Object b) {
        Double x = toDouble(a), y = toDouble(b);
        if (x == null || y == null) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
        return x.doubleValue() == y.doubleValue() ? 0 : Double.compare(x, y);
    }

    /** The smallest value of the record, NaN skipped (NaN when all are NaN, null when empty). */
    public static Object minValue(RecordVO<?> record) {
        return best(record, MeasureVO::getValue, Comparator::isMin);
    }

    /** The largest value of the record, NaN skipped (NaN when all are NaN, null when empty). */
    public static Object maxValue(RecordVO<?> record) {
        return best(record, MeasureVO::getValue, Comparator::isMax);
    }

    /** The measure of the earliest date of a record of DateTime values. */
    public static MeasureVO minDate(RecordVO<?> record) {
        return best(record, m -> m, (a, b) -> isMinDate((DateTime) a.getValue(), (DateTime) b.getValue()));
    }

    /** The measure of the latest date of a record of DateTime values. */
    public static MeasureVO maxDate(RecordVO<?> record) {
        return best(record, m -> m, (a, b) -> isMaxDate((DateTime) a.getValue(), (DateTime) b.getValue()));
    }

    public static DateTime minDateValue(RecordVO<?> record) {
        return (DateTime) value(minDate(record));
    }

    public static DateTime maxDateValue(RecordVO<?> record) {
        return (DateTime) value(maxDate(record));
    }

    /** The smallest longitude of a record of LonLatPosition values, NaN skipped. */
    public static Double minLonValue(RecordVO<?> record) {
        return best(record, m -> ((LonLatPosition) m.getValue()).getLongitude(), Comparator::isMin);
    }

    public static Double maxLonValue(RecordVO<?> record) {
        return best(record, m -> ((LonLatPosition) m.getValue()).getLongitude(), Comparator::isMax);
    }

    public static Double minLatValue(RecordVO<?> record) {
        return best(record, m -> ((LonLatPosition) m.getValue()).getLatitude(), Comparator::isMin);
    }

    public static Double maxLatValue(RecordVO<?> record) {
        return best(record, m -> ((LonLatPosition) m.getValue()).getLatitude(), Comparator::isMax);
    }

    /** The first item of the record's measures that no later one beats. */
    private static <T> T best(RecordVO<?> record, Function<MeasureVO, T> item, BiPredicate<? super T, ? super T> beats) {
        T best = null;
        for (MeasureVO measure : record.getMeasureVOs()) {
            T candidate = item.apply(measure);
            if (best == null || beats.test(candidate, best)) {
                best = candidate;
            }
        }
        return best;
    }

    private static Object value(MeasureVO measure) {
        return measure == null ? null : measure.getValue();
    }
}
