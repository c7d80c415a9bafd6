package fr.lorlerex.oceanotron.util;

/**
 * A horizontal position in degrees.
 */
public interface LonLatPosition {

    Double getLongitude();

    Double getLatitude();
}
