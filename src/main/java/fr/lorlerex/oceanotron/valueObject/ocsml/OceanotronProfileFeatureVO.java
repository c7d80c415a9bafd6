package fr.lorlerex.oceanotron.valueObject.ocsml;

import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.joda.time.DateTime;
import org.opengis.geometry.DirectPosition;

/**
 * A vertical profile at one place and time: measure i of each record is at the z level of measure i of the z
 * values.
 */
public class OceanotronProfileFeatureVO extends AbstractFeature {

    private static final long serialVersionUID = 1L;

    private DirectPosition location;
    private DateTime time;
    private RecordVO zValues;
    private DefaultVerticalCRS zCoordinateReferenceSystem;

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

    public RecordVO getZValues() {
        return zValues;
    }

    public void setZValues(RecordVO zValues) {
        this.zValues = zValues;
    }

    public DefaultVerticalCRS getZCoordinateReferenceSystem() {
        return zCoordinateReferenceSystem;
    }

    public void setZCoordinateReferenceSystem(DefaultVerticalCRS zCoordinateReferenceSystem) {
        this.zCoordinateReferenceSystem = zCoordinateReferenceSystem;
    }

    /**
     * @return the measures of each record (by standard name) at the first level whose z value equals z; empty when
     *         there is no such level
     */
    public Map<String, MeasureVO> getMeasuresByZValue(Double z) {
        Map<String, MeasureVO> measures = new LinkedHashMap<String, MeasureVO>();
        int level = indexOfZ(z);
        if (level >= 0) {
            for (Map.Entry<String, RecordVO> record : getRecordVOs().entrySet()) {
                measures.put(record.getKey(), record.getValue().getMeasureVOs().get(level));
            }
        }
        return measures;
    }

    /**
     * Removes the first level whose z value equals z, from the z values and from every record.
     */
    public void removeMeasuresByZValue(Double z) {
        int level = indexOfZ(z);
        if (level >= 0) {
            zValues.getMeasureVOs().remove(level);
            for (RecordVO record : getRecordVOs().values()) {
                record.getMeasureVOs().remove(level);
            }
        }
    }

    private int indexOfZ(Double z) {
        List<MeasureVO> levels = zValues.getMeasureVOs();
        for (int i = 0; i < levels.size(); i++) {
            if (z.equals(levels.get(i).getValue())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops the measures of a profile that keeps no level: its records, phenomena and z values.
     */
    public void clean() {
        getRecordVOs().clear();
        setPhenomenon(null);
        zValues = null;
    }
}
