/*
 * Holds a trajectory's measures as parallel lists. The records inherited from AbstractFeature
 * carry the parameter values, and three axis records carry where, when and at what z each index
 * was taken, each axis read through its own coordinate reference system. The class only stores and
 * returns references. Nothing here checks that the axis records and the measure records have the
 * same length, so any code that builds or subsets a trajectory must keep every list aligned index
 * by index.
 */
package fr.lorlerex.oceanotron.valueObject.ocsml;

import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;

import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.opengis.referencing.crs.SingleCRS;

/**
 * A trajectory: measure i of each record is at the location, time and z of measure i of the location, time and z
 * values.
 */
public class OceanotronTrajectoryFeatureVO extends AbstractFeature {

    private static final long serialVersionUID = 1L;

    /**
     * RecordVO is used raw here, so the type of the location values is not fixed by this class.
     */
    private RecordVO locationValues;
    private RecordVO timeValues;
    private RecordVO zValues;
    /**
     * SingleCRS is a GeoAPI interface rather than a geotoolkit default class, so any
     * single-component CRS, geographic or projected, can describe the locations.
     */
    private SingleCRS locationCoordinateReferenceSystem;
    private DefaultTemporalCRS timeCoordinateReferenceSystem;
    private DefaultVerticalCRS zCoordinateReferenceSystem;

    public RecordVO getLocationValues() {
        return locationValues;
    }

    /**
     * Stores the caller's record itself, with no copy, so later changes to its measure list show
     * through this feature.
     */
    public void setLocationValues(RecordVO locationValues) {
        this.locationValues = locationValues;
    }

    public RecordVO getTimeValues() {
        return timeValues;
    }

    public void setTimeValues(RecordVO timeValues) {
        this.timeValues = timeValues;
    }

    public RecordVO getZValues() {
        return zValues;
    }

    public void setZValues(RecordVO zValues) {
        this.zValues = zValues;
    }

    public SingleCRS getLocationCoordinateReferenceSystem() {
        return locationCoordinateReferenceSystem;
    }

    public void setLocationCoordinateReferenceSystem(SingleCRS locationCoordinateReferenceSystem) {
        this.locationCoordinateReferenceSystem = locationCoordinateReferenceSystem;
    }

    public DefaultTemporalCRS getTimeCoordinateReferenceSystem() {
        return timeCoordinateReferenceSystem;
    }

    public void setTimeCoordinateReferenceSystem(DefaultTemporalCRS timeCoordinateReferenceSystem) {
        this.timeCoordinateReferenceSystem = timeCoordinateReferenceSystem;
    }

    public DefaultVerticalCRS getZCoordinateReferenceSystem() {
        return zCoordinateReferenceSystem;
    }

    public void setZCoordinateReferenceSystem(DefaultVerticalCRS zCoordinateReferenceSystem) {
        this.zCoordinateReferenceSystem = zCoordinateReferenceSystem;
    }
}
