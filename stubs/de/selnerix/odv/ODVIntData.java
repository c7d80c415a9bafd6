/*
 * An int array; frompointer wraps the given array without copying it.
 */
package de.selnerix.odv;

/** Stand-in for the ODV library's ODVIntData (not served): an int array. */
public class ODVIntData {

    private final int[] items;

    public ODVIntData(int size) {
        this(new int[size]);
    }

    private ODVIntData(int[] items) {
        this.items = items;
    }

    public static ODVIntData frompointer(int[] pointer) {
        return pointer == null ? null : new ODVIntData(pointer);
    }

    public int getitem(int i) {
        return items[i];
    }

    public void setitem(int i, int value) {
        items[i] = value;
    }

    public int[] cast() {
        return items;
    }
}
