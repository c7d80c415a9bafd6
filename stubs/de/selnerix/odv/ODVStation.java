package de.selnerix.odv;

import java.util.List;

/** Stand-in for the ODV library's ODVStation (not served): one station's samples, values and QC flags. */
public class ODVStation {

    private final ODVCollection collection;
    private List<String[]> rows;

    public ODVStation(ODVCollection collection) {
        this.collection = collection;
    }

    public ODV.Status readData(int station) {
        if (station < 0 || station >= collection.stationCount()) return ODV.Status.StationReadErr;
        rows = collection.stations.get(station);
        return ODV.Status.NoErr;
    }

    public int sampleCount() {
        return rows.size();
    }

    public double value(ODVVariable var, int sample) {
        return ODVCollection.value(var, ODVCollection.cell(rows.get(sample), var.column));
    }

    /** One flag character per sample (the missing-value flag for an empty cell), or null without flag column. */
    public String qfData(ODVVariable var) {
        if (var.qfColumn < 0) return null;
        StringBuilder flags = new StringBuilder();
        for (String[] row : rows) {
            String flag = ODVCollection.cell(row, var.qfColumn);
            flags.append(flag.isEmpty() ? var.missQfVal() : flag.charAt(0));
        }
        return flags.toString();
    }

    public QString metaStringValue(ODVVariable var) {
        return new QString(ODVCollection.cell(rows.get(0), var.column));
    }
}
