/*
 * Stand-in for Geotoolkit's DefaultVerticalCRS (Geotoolkit is not served): the Apache SIS class of the same name.
 */
package org.geotoolkit.referencing.crs;

import java.util.Map;

import org.opengis.referencing.cs.VerticalCS;
import org.opengis.referencing.datum.VerticalDatum;

public class DefaultVerticalCRS extends org.apache.sis.referencing.crs.DefaultVerticalCRS {

    public DefaultVerticalCRS(Map<String, ?> properties, VerticalDatum datum, VerticalCS cs) {
        super(properties, datum, cs);
    }
}
