package de.selnerix.odv;

/** Stand-in for the ODV library's ODVDoubleData (not served): a double array. */
public class ODVDoubleData {

    private final double[] items;

    public ODVDoubleData(int size) {
        items = new double[size];
    }

    public double getitem(int i) {
        return items[i];
    }

    public double[] cast() {
        return items;
    }
}
