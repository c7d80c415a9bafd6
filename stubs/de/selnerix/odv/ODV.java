package de.selnerix.odv;

/** Stand-in for the ODV library's ODV class (not served): the missing-value sentinel, statuses and access modes. */
public class ODV {

    public static double getMissDOUBLE() {
        return -1.0e10;
    }

    public enum Status {
        NoErr, CollReadOnly, CollOpenErr, StationReadErr;

        public int swigValue() {
            return ordinal();
        }

        public static Status swigToEnum(int value) {
            return values()[value];
        }
    }

    public enum AccessMode { ReadOnly }
}
