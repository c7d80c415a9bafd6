package fr.lorlerex.oceanotron.valueObject.ocsml;

import java.util.List;

/**
 * The measures of one parameter (or axis) and their description.
 */
public class RecordVOBase implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private List<MeasureVO> measureVOs;
    private RecordMetadataVO recordMetadataVO;

    public List<MeasureVO> getMeasureVOs() {
        return measureVOs;
    }

    public void setMeasureVOs(List<MeasureVO> measureVOs) {
        this.measureVOs = measureVOs;
    }

    public RecordMetadataVO getRecordMetadataVO() {
        return recordMetadataVO;
    }

    public void setRecordMetadataVO(RecordMetadataVO recordMetadataVO) {
        this.recordMetadataVO = recordMetadataVO;
    }

    /**
     * Removes a metadata from the record: its name from the record metadata and its value from every measure.
     * Does nothing when the record has no metadata of that name.
     */
    public void removeMetadata(String name) {
        int index = recordMetadataVO.getMetadataNames().indexOf(name);
        if (index < 0) {
            return;
        }
        recordMetadataVO.getMetadataNames().remove(index);
        for (MeasureVO measure : measureVOs) {
            measure.getMetadataValues().remove(index);
        }
    }
}
