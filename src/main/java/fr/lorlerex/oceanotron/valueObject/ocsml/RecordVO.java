package fr.lorlerex.oceanotron.valueObject.ocsml;

import java.util.List;

/**
 * A record whose measure values are of type T.
 */
public class RecordVO<T> extends RecordVOBase {

    private static final long serialVersionUID = 1L;

    public RecordVO() {
    }

    public RecordVO(List<MeasureVO> measureVOs, RecordMetadataVO recordMetadataVO) {
        setMeasureVOs(measureVOs);
        setRecordMetadataVO(recordMetadataVO);
    }
}
