/*
 * Stores a longitude/latitude pair in a two-entry array and exposes it both through the degree
 * getters and as a GeoAPI DirectPosition whose CRS is always WGS84.
 */
package fr.lorlerex.oceanotron.util;

import java.util.Arrays;
import java.util.Objects;

import org.geotoolkit.referencing.crs.DefaultGeographicCRS;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A WGS84 position, also a DirectPosition in (longitude, latitude) order. The longitude is kept
 * in -180..180.
 */
public class LonLatPositionImpl implements LonLatPosition, DirectPosition, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Index 0 is the longitude and index 1 the latitude; the length is always 2, which is what
     * getDimension reports.
     */
    private final double[] coordinates;

    public LonLatPositionImpl(double longitude, double latitude) {
        // The longitude is boxed for convertTo180 and unboxed back, so 190 is stored as -170 and
        // NaN stays NaN.
        coordinates = new double[] {LonLatPositionConverter.convertTo180(longitude), latitude};
    }

    public Double getLongitude() {
        return coordinates[0];
    }

    public Double getLatitude() {
        return coordinates[1];
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return DefaultGeographicCRS.WGS84;
    }

    public int getDimension() {
        return coordinates.length;
    }

    public double[] getCoordinate() {
        // A clone, so callers cannot change the stored ordinates through the returned array.
        return coordinates.clone();
    }

    public double getOrdinate(int dimension) {
        return coordinates[dimension];
    }

    /**
     * Writes the array slot directly, without the -180..180 conversion the constructor applies; a
     * dimension other than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    public void setOrdinate(int dimension, double value) {
        coordinates[dimension] = value;
    }

    public DirectPosition getDirectPosition() {
        return this;
    }

    /** Equal to a DirectPosition with the same coordinates and CRS, as DirectPosition requires. */
    @Override
    public boolean equals(Object other) {
        // Arrays.equals compares the doubles bit by bit, so NaN matches NaN but 0.0 does not match
        // -0.0.
        return other instanceof DirectPosition
                && Arrays.equals(coordinates, ((DirectPosition) other).getCoordinate())
                && Objects.equals(getCoordinateReferenceSystem(), ((DirectPosition) other).getCoordinateReferenceSystem());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(coordinates) + Objects.hashCode(getCoordinateReferenceSystem());
    }
}
