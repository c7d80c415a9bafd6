package fr.lorlerex.oceanotron.valueObject.ocsml;

import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;

import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.opengis.geometry.DirectPosition;

/**
 * A time series at one place and depth: measure i of each record is at the time of measure i of the time values.
 */
public class OceanotronPointSeriesFeatureVO extends AbstractFeature {

    private static final long serialVersionUID = 1L;

    private DirectPosition location;
    private RecordVO timeValues;
    private DefaultTemporalCRS timeCoordinateReferenceSystem;
    private Double z;

    public DirectPosition getLocation() {
        return location;
    }

    public void setLocation(DirectPosition location) {
        this.location = location;
    }

    public RecordVO getTimeValues() {
        return timeValues;
    }

    public void setTimeValues(RecordVO timeValues) {
        this.timeValues = timeValues;
    }

    public DefaultTemporalCRS getTimeCoordinateReferenceSystem() {
        return timeCoordinateReferenceSystem;
    }

    public void setTimeCoordinateReferenceSystem(DefaultTemporalCRS timeCoordinateReferenceSystem) {
        this.timeCoordinateReferenceSystem = timeCoordinateReferenceSystem;
    }

    public Double getZ() {
        return z;
    }

    public void setZ(Double z) {
        this.z = z;
    }

    /**
     * Drops the measures of a series that keeps no time step: its records, phenomena and time values.
     */
    public void clean() {
        getRecordVOs().clear();
        setPhenomenon(null);
        timeValues = null;
    }
}
