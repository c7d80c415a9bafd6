/*
 * Adds a single position, time and vertical value to the fields inherited from AbstractFeature;
 * all three start null and are filled only through the setters.
 */
package fr.lorlerex.oceanotron.valueObject.ocsml;

import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;

import org.joda.time.DateTime;
import org.opengis.geometry.DirectPosition;

/**
 * A feature measured at one place, one time and one depth: each record holds one measure.
 */
public class OceanotronPointFeatureVO extends AbstractFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Any DirectPosition fits here, such as a LonLatPositionImpl.
     */
    private DirectPosition location;
    private DateTime time;
    /**
     * Boxed so that a missing vertical value can be null.
     */
    private Double z;

    public DirectPosition getLocation() {
        return location;
    }

    public void setLocation(DirectPosition location) {
        this.location = location;
    }

    public DateTime getTime() {
        return time;
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    public Double getZ() {
        return z;
    }

    public void setZ(Double z) {
        this.z = z;
    }
}
