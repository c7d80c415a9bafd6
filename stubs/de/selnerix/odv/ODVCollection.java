package de.selnerix.odv;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ODV library's ODVCollection (not served). Reads a SeaDataNet ODV4 spreadsheet text
 * file: tab-separated, "//" lines are comments ("//&lt;DataType&gt;TimeSeries&lt;/DataType&gt;" gives the data
 * type), the header starts with Cruise, Station, Type, date, Longitude, Latitude, then other metadata
 * columns, then data columns "Name [unit]", each followed by its "QV:..." flag column. A row with
 * metadata starts a new station; the following rows without metadata add samples to it.
 */
public class ODVCollection {

    public enum DataType {
        Profiles, TimeSeries, Trajectories;

        public int swigValue() {
            return ordinal();
        }

        public static DataType swigToEnum(int value) {
            return values()[value];
        }
    }

    /** Gregorian day number of 1970-01-01, counting 0001-01-01 as day 1. */
    static final long GREGORIAN_DAY_OF_EPOCH = 719163;

    private static final Pattern DATA_TYPE_TAG = Pattern.compile("^//<DataType>(\\w+)</DataType>");

    private final String path;
    private final List<ODVVariable> metaVars = new ArrayList<>();
    private final List<ODVVariable> dataVars = new ArrayList<>();
    final List<List<String[]>> stations = new ArrayList<>();
    private DataType dataType;
    private ODVCollectionInventory inventory;

    public ODVCollection(QString path) {
        this.path = path.data();
    }

    /** Reads the whole file; any read or format error gives CollOpenErr. */
    public ODV.Status open(ODV.AccessMode mode) {
        try {
            String[] header = null;
            String typeTag = null;
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                Matcher tag = DATA_TYPE_TAG.matcher(line);
                if (tag.find()) typeTag = tag.group(1);
                if (line.startsWith("//") || line.isBlank()) continue;
                String[] cells = line.split("\t", -1);
                if (header == null) {
                    header = cells;
                    defineVariables(header);
                } else if (stations.isEmpty() || hasMetadata(cells)) {
                    stations.add(new ArrayList<>(List.<String[]>of(cells)));
                } else {
                    stations.get(stations.size() - 1).add(cells);
                }
            }
            dataType = typeTag != null ? DataType.valueOf(typeTag)
                    : dataVars.get(0).isIsoTime() ? DataType.TimeSeries : DataType.Profiles;
            readInventoryAndRanges();
            return ODV.Status.CollReadOnly;
        } catch (Exception e) {
            return ODV.Status.CollOpenErr;
        }
    }

    /** Metadata columns come before the first column followed by a "QV:" column. */
    private void defineVariables(String[] header) {
        int first = 0;
        while (!header[first + 1].startsWith("QV:")) first++;
        for (int col = 0; col < header.length; col++) {
            if (col < first) {
                metaVars.add(new ODVVariable(header[col], col, -1));
            } else if (!header[col].startsWith("QV:")) {
                boolean flagged = col + 1 < header.length && header[col + 1].startsWith("QV:");
                dataVars.add(new ODVVariable(header[col], col, flagged ? col + 1 : -1));
            }
        }
    }

    private boolean hasMetadata(String[] cells) {
        for (ODVVariable var : metaVars) {
            if (!cell(cells, var.column).isEmpty()) return true;
        }
        return false;
    }

    static String cell(String[] cells, int column) {
        return column < cells.length ? cells[column].trim() : "";
    }

    /** A cell's value: the missing-value sentinel if empty, decimal years for ISO 8601 date-times. */
    static double value(ODVVariable var, String cell) {
        if (cell.isEmpty()) return ODV.getMissDOUBLE();
        if (!var.isIsoTime()) return Double.parseDouble(cell);
        LocalDateTime t = dateTime(cell);
        LocalDateTime yearStart = LocalDateTime.of(t.getYear(), 1, 1, 0, 0);
        return t.getYear() + (double) ChronoUnit.MILLIS.between(yearStart, t)
                / ChronoUnit.MILLIS.between(yearStart, yearStart.plusYears(1));
    }

    private static LocalDateTime dateTime(String text) {
        return text.length() == 10 ? LocalDate.parse(text).atStartOfDay() : LocalDateTime.parse(text);
    }

    /**
     * Station positions and dates (Gregorian day number, minutes of the day; 0 and -1 when the date is
     * missing), and each data variable's min and max over all samples.
     */
    private void readInventoryAndRanges() {
        int n = stations.size();
        double[] lats = new double[n];
        double[] lons = new double[n];
        int[] days = new int[n];
        short[] minutes = new short[n];
        for (int stat = 0; stat < n; stat++) {
            String[] first = stations.get(stat).get(0);
            lons[stat] = Double.parseDouble(cell(first, 4));
            lats[stat] = Double.parseDouble(cell(first, 5));
            String date = cell(first, 3);
            LocalDateTime t = date.isEmpty() ? null : dateTime(date);
            days[stat] = t == null ? 0 : (int) (t.toLocalDate().toEpochDay() + GREGORIAN_DAY_OF_EPOCH);
            minutes[stat] = (short) (t == null ? -1 : t.getHour() * 60 + t.getMinute());
            for (String[] row : stations.get(stat)) {
                for (ODVVariable var : dataVars) {
                    double v = value(var, cell(row, var.column));
                    if (v == ODV.getMissDOUBLE()) continue;
                    if (var.minVal() == ODV.getMissDOUBLE() || v < var.minVal()) var.setMinVal(v);
                    if (var.maxVal() == ODV.getMissDOUBLE() || v > var.maxVal()) var.setMaxVal(v);
                }
            }
        }
        inventory = new ODVCollectionInventory(lats, lons, days, minutes);
    }

    public int stationCount() {
        return stations.size();
    }

    public ODVCollectionInventory collectionInventory() {
        return inventory;
    }

    /** The data field (always 0: not told by the file) and the data type. */
    public void generalProperties(int[] dataField, int[] dataType) {
        dataField[0] = 0;
        dataType[0] = this.dataType.swigValue();
    }

    /** The data variables and/or the metadata variables. */
    public ODVVariablePtrList varPtrList(boolean withDataVars, boolean withMetaVars) {
        List<ODVVariable> vars = new ArrayList<>(withMetaVars ? metaVars : List.of());
        if (withDataVars) vars.addAll(dataVars);
        return new ODVVariablePtrList(vars);
    }

    /** Cruise, Station or Type: the first three columns. */
    public ODVVariable metaVar(ODVVariable.VarType type) {
        return metaVars.get(type.ordinal());
    }

    /** The metadata columns after Cruise, Station, Type, date, Longitude and Latitude. */
    public ODVVariablePtrList extendedMetaVars() {
        return new ODVVariablePtrList(metaVars.subList(6, metaVars.size()));
    }
}
