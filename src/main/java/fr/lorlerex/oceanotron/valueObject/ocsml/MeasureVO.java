package fr.lorlerex.oceanotron.valueObject.ocsml;

import java.util.List;

/**
 * One measure of a record: its value and its metadata values, positioned as the metadata names of the record's
 * {@link RecordMetadataVO}.
 */
public class MeasureVO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;
    private List<Object> metadataValues;
    private RecordVO recordVO;

    public MeasureVO() {
    }

    public MeasureVO(Object value, List<Object> metadataValues, RecordVO recordVO) {
        this.value = value;
        this.metadataValues = metadataValues;
        this.recordVO = recordVO;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<Object> getMetadataValues() {
        return metadataValues;
    }

    public void setMetadataValues(List<Object> metadataValues) {
        this.metadataValues = metadataValues;
    }

    /**
     * @param name a metadata name of the record, e.g. "z.adjusted"
     * @return its value for this measure, or null when the record has no metadata of that name
     */
    public Object getMetadata(String name) {
        int index = recordVO.getRecordMetadataVO().getMetadataNames().indexOf(name);
        return index < 0 ? null : metadataValues.get(index);
    }

    /**
     * Replaces the value of a metadata of the record; does nothing when the record has no metadata of that name.
     */
    public void setMetadata(String name, Object metadataValue) {
        int index = recordVO.getRecordMetadataVO().getMetadataNames().indexOf(name);
        if (index >= 0) {
            metadataValues.set(index, metadataValue);
        }
    }

    public void setRecordVO(RecordVO recordVO) {
        this.recordVO = recordVO;
    }
}
