package fr.lorlerex.oceanotron.util;

import java.util.Collections;
import java.util.Map;

import javax.measure.unit.NonSI;

import org.apache.sis.referencing.CommonCRS;
import org.apache.sis.referencing.cs.DefaultCoordinateSystemAxis;
import org.apache.sis.referencing.cs.DefaultVerticalCS;
import org.apache.sis.referencing.datum.DefaultVerticalDatum;
import org.geotoolkit.referencing.crs.DefaultGeographicCRS;
import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.crs.TemporalCRS;
import org.opengis.referencing.crs.VerticalCRS;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.datum.VerticalDatumType;

/**
 * The coordinate reference systems of the features: time (epoch milliseconds), depth in metres
 * and sea pressure in decibars (both positive down), and WGS84 longitude/latitude.
 */
public class OceanotronCRS {

    private static final TemporalCRS JAVA_TIME = CommonCRS.Temporal.JAVA.crs();
    private static final VerticalCRS DEPTH = CommonCRS.Vertical.DEPTH.crs();

    private static final DefaultTemporalCRS TEMPORAL_CRS =
            new DefaultTemporalCRS(name("Time"), JAVA_TIME.getDatum(), JAVA_TIME.getCoordinateSystem());
    private static final DefaultVerticalCRS DEPTH_CRS =
            new DefaultVerticalCRS(name("DEPTH"), DEPTH.getDatum(), DEPTH.getCoordinateSystem());
    private static final DefaultVerticalCRS PRES_CRS = new DefaultVerticalCRS(name("PRES"),
            new DefaultVerticalDatum(name("Sea surface pressure"), VerticalDatumType.BAROMETRIC),
            new DefaultVerticalCS(name("PRES"),
                    new DefaultCoordinateSystemAxis(name("PRES"), "p", AxisDirection.DOWN, NonSI.BAR.divide(10))));

    private OceanotronCRS() {
    }

    /** A DefaultTemporalCRS. */
    public static SingleCRS TEMPORAL() {
        return TEMPORAL_CRS;
    }

    /** A DefaultVerticalCRS, in metres. */
    public static SingleCRS VERTICAL_DEPTH() {
        return DEPTH_CRS;
    }

    /** A DefaultVerticalCRS, in decibars; its axis is named {@link #VERTICAL_PRES_AXIS_NAME()}. */
    public static SingleCRS VERTICAL_PRES() {
        return PRES_CRS;
    }

    /** DefaultGeographicCRS.WGS84, longitude first. */
    public static SingleCRS HORIZONTAL() {
        return DefaultGeographicCRS.WGS84;
    }

    /** The name of the pressure axis, as its getName().toString() gives it. */
    public static String VERTICAL_PRES_AXIS_NAME() {
        return PRES_CRS.getCoordinateSystem().getAxis(0).getName().toString();
    }

    private static Map<String, String> name(String name) {
        return Collections.singletonMap(IdentifiedObject.NAME_KEY, name);
    }
}
