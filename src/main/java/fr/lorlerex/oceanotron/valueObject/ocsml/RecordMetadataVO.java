package fr.lorlerex.oceanotron.valueObject.ocsml;

import java.util.List;

/**
 * Description of a record: the unit of its values and the names of the metadata each measure holds, in the order
 * of the measures' metadata values (e.g. "TEMP.quality_flag").
 */
public class RecordMetadataVO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String unitsOfMeasure;
    private List<String> metadataNames;

    public RecordMetadataVO() {
    }

    public RecordMetadataVO(String unitsOfMeasure, List<String> metadataNames) {
        this.unitsOfMeasure = unitsOfMeasure;
        this.metadataNames = metadataNames;
    }

    public String getUnitsOfMeasure() {
        return unitsOfMeasure;
    }

    public void setUnitsOfMeasure(String unitsOfMeasure) {
        this.unitsOfMeasure = unitsOfMeasure;
    }

    public List<String> getMetadataNames() {
        return metadataNames;
    }

    public void setMetadataNames(List<String> metadataNames) {
        this.metadataNames = metadataNames;
    }
}
