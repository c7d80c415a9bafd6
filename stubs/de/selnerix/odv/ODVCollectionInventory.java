package de.selnerix.odv;

/**
 * Stand-in for the ODV library's ODVCollectionInventory (not served): station latitudes, longitudes and
 * dates, a date being a Gregorian day number (0001-01-01 is day 1, 0 when missing) and the minutes of the
 * day (-1 when missing).
 */
public class ODVCollectionInventory {

    private final double[] lats;
    private final double[] lons;
    private final int[] gregorianDays;
    private final short[] dayTimes;

    ODVCollectionInventory(double[] lats, double[] lons, int[] gregorianDays, short[] dayTimes) {
        this.lats = lats;
        this.lons = lons;
        this.gregorianDays = gregorianDays;
        this.dayTimes = dayTimes;
    }

    public void latitudes(double[] out, int count, int[] stationIds) {
        for (int i = 0; i < count; i++) out[i] = lats[stationIds[i]];
    }

    public void longitudes(double[] out, int count, int[] stationIds) {
        for (int i = 0; i < count; i++) out[i] = lons[stationIds[i]];
    }

    public int[] gregorianDayData() {
        return gregorianDays;
    }

    public short[] dayTimeData() {
        return dayTimes;
    }
}
