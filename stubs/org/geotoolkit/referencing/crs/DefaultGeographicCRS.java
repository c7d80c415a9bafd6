/*
 * Stand-in for Geotoolkit's DefaultGeographicCRS (Geotoolkit is not served): the Apache SIS class of the same name.
 */
package org.geotoolkit.referencing.crs;

import java.util.Map;

import org.apache.sis.referencing.CommonCRS;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.cs.EllipsoidalCS;
import org.opengis.referencing.datum.GeodeticDatum;

public class DefaultGeographicCRS extends org.apache.sis.referencing.crs.DefaultGeographicCRS {

    /** WGS 84, longitude first. */
    public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS(CommonCRS.WGS84.normalizedGeographic());

    public DefaultGeographicCRS(Map<String, ?> properties, GeodeticDatum datum, EllipsoidalCS cs) {
        super(properties, datum, cs);
    }

    protected DefaultGeographicCRS(GeographicCRS crs) {
        super(crs);
    }
}
