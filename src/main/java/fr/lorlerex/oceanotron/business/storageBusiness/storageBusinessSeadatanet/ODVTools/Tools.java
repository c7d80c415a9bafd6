package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.util.LonLatPositionConverter;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Dates of the ODV collection inventory and criteria tests on station and sample values.
 */
public class Tools {

    /** Gregorian day number of 1970-01-01, counting 0001-01-01 as day 1 (the inventory's day numbers). */
    private static final long GREGORIAN_DAY_OF_EPOCH = 719163;

    /**
     * A station date from the inventory: a Gregorian day number and the minutes of the day, in UTC.
     * Throws when the station has no valid date (day 0 or minutes outside the day).
     */
    public static DateTime dateTimeFromGregorian(int gregorianDay, short dayTime) {
        if (gregorianDay <= 0 || dayTime < 0 || dayTime >= 24 * 60) {
            throw new StorageUnitSessionException("no valid date: gregorian day " + gregorianDay + ", day time " + dayTime);
        }
        return new DateTime((gregorianDay - GREGORIAN_DAY_OF_EPOCH) * 86400000L + dayTime * 60000L, DateTimeZone.UTC);
    }

    /** A time value in decimal years (2010.5 is the middle of 2010), in UTC, to the millisecond. */
    public static DateTime decimalYearsToDateTime(double decimalYears) {
        int year = (int) Math.floor(decimalYears);
        DateTime yearStart = new DateTime(year, 1, 1, 0, 0, DateTimeZone.UTC);
        long yearLength = yearStart.plusYears(1).getMillis() - yearStart.getMillis();
        return yearStart.plus(Math.round((decimalYears - year) * yearLength));
    }

    /** True when the value fits every criterion (so always with no criterion). */
    public static boolean valueFitsCriteria(Object value, List<CriteriaSetVO> criteria) {
        for (CriteriaSetVO crit : criteria) {
            if (!CriteriaParser.evaluate(value, crit.getOperator(), crit.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Groups longitude criteria given in 0..360. A bound given alone is closed by 180, the edge of -180..180.
     * A lower bound above an upper bound, or both at 180, is a box across the 0 meridian (-10..5 gives 350..5;
     * -180..180 gives 180..180, the whole circle): it becomes two groups, the lower bounds and the upper bounds
     * (each with the other criteria), either of which may fit. Otherwise all criteria make group 0.
     */
    public static HashMap<Integer, List<CriteriaSetVO>> reCalcLongitudesCriteria(List<CriteriaSetVO> lonCrit) {
        List<CriteriaSetVO> lower = new ArrayList<>();
        List<CriteriaSetVO> upper = new ArrayList<>();
        List<CriteriaSetVO> other = new ArrayList<>();
        for (CriteriaSetVO crit : lonCrit) {
            Operator op = crit.getOperator();
            (op == Operator.GREATER || op == Operator.GREATER_EQUAL ? lower
                    : op == Operator.LESS || op == Operator.LESS_EQUAL ? upper : other).add(crit);
        }
        if (lower.isEmpty() != upper.isEmpty()) {
            (lower.isEmpty() ? lower : upper).add(new CriteriaSetVO("AND", null,
                    lower.isEmpty() ? Operator.GREATER_EQUAL : Operator.LESS_EQUAL, 180.0));
        }
        boolean acrossZero = false;
        for (CriteriaSetVO low : lower) {
            for (CriteriaSetVO up : upper) {
                acrossZero |= (Double) low.getValue() > (Double) up.getValue()
                        || (Double) low.getValue() == 180 && (Double) up.getValue() == 180;
            }
        }
        HashMap<Integer, List<CriteriaSetVO>> groups = new HashMap<>();
        if (acrossZero) {
            lower.addAll(other);
            upper.addAll(other);
            groups.put(0, lower);
            groups.put(1, upper);
        } else {
            lower.addAll(upper);
            lower.addAll(other);
            groups.put(0, lower);
        }
        return groups;
    }

    /** True when the longitude, taken into 0..360, fits every criterion of one group. */
    public static boolean valueFitsLongitudeCriteria(double longitude, HashMap<Integer, List<CriteriaSetVO>> groups) {
        Double lon360 = LonLatPositionConverter.convertTo360(longitude);
        for (List<CriteriaSetVO> group : groups.values()) {
            if (valueFitsCriteria(lon360, group)) {
                return true;
            }
        }
        return false;
    }
}
