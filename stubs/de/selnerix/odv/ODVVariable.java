package de.selnerix.odv;

/**
 * Stand-in for the ODV library's ODVVariable (not served): one column of the spreadsheet, its label
 * ("Name [unit]"), its quality flag column (-1 if none) and its min and max over the collection.
 */
public class ODVVariable {

    public enum VarType { METACRUISE, METASTATION, METATYPE }

    final String label;
    final int column;
    final int qfColumn;
    private double minVal = ODV.getMissDOUBLE();
    private double maxVal = ODV.getMissDOUBLE();

    ODVVariable(String label, int column, int qfColumn) {
        this.label = label;
        this.column = column;
        this.qfColumn = qfColumn;
    }

    /** ISO 8601 date-time variables hold decimal years. */
    boolean isIsoTime() {
        return label.contains("ISO8601");
    }

    public double minVal() {
        return minVal;
    }

    public double maxVal() {
        return maxVal;
    }

    public void setMinVal(double value) {
        minVal = value;
    }

    public void setMaxVal(double value) {
        maxVal = value;
    }

    /** SeaDataNet's flag for a missing value. */
    public char missQfVal() {
        return '9';
    }
}
