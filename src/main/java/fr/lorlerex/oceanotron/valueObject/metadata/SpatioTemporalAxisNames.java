package fr.lorlerex.oceanotron.valueObject.metadata;

/**
 * The spatio-temporal axes: longitude, latitude, vertical and time.
 */
public enum SpatioTemporalAxisNames {
    X, Y, Z, T
}
