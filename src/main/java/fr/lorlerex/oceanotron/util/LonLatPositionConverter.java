package fr.lorlerex.oceanotron.util;

/**
 * Moves longitudes between the -180..180 and 0..360 conventions.
 */
public class LonLatPositionConverter {

    private LonLatPositionConverter() {
    }

    /** The longitude in -180..180: 190 gives -170; values already in range, null and NaN are kept. */
    public static Double convertTo180(Double longitude) {
        return longitude == null || longitude >= -180 && longitude <= 180 ? longitude
                : Double.valueOf(((longitude + 180) % 360 + 360) % 360 - 180);
    }

    /** The longitude in 0..360: -10 gives 350; values already in range, null and NaN are kept. */
    public static Double convertTo360(Double longitude) {
        return longitude == null || longitude >= 0 && longitude <= 360 ? longitude
                : Double.valueOf((longitude % 360 + 360) % 360);
    }
}
