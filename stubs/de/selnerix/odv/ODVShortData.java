package de.selnerix.odv;

/** Stand-in for the ODV library's ODVShortData (not served): a short array. */
public class ODVShortData {

    private final short[] items;

    private ODVShortData(short[] items) {
        this.items = items;
    }

    public static ODVShortData frompointer(short[] pointer) {
        return pointer == null ? null : new ODVShortData(pointer);
    }

    public short getitem(int i) {
        return items[i];
    }
}
