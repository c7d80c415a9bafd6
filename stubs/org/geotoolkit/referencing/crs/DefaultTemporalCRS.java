/*
 * Stand-in for Geotoolkit's DefaultTemporalCRS (Geotoolkit is not served): the Apache SIS class of the same name.
 */
package org.geotoolkit.referencing.crs;

import java.util.Map;

import org.opengis.referencing.cs.TimeCS;
import org.opengis.referencing.datum.TemporalDatum;

public class DefaultTemporalCRS extends org.apache.sis.referencing.crs.DefaultTemporalCRS {

    public DefaultTemporalCRS(Map<String, ?> properties, TemporalDatum datum, TimeCS cs) {
        super(properties, datum, cs);
    }
}
