package fr.lorlerex.oceanotron.valueObject.metadata;

import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of a whole dataset: adds the names of the feature metadata, the record metadata by phenomenon standard
 * name and the platforms.
 */
public class DataSetFeatureCollectionMetadataVO extends FeatureCollectionMetadataVO {

    private static final long serialVersionUID = 1L;

    private List<String> featureMetadatas;
    private Map<String, RecordMetadataVO> recordMetadatas;
    private List<String> platforms;

    /**
     * Copies every attribute of the given metadata into this one. Lists and maps are new copies (their elements
     * are shared), so changing their content leaves the original unchanged.
     */
    public void copy(DataSetFeatureCollectionMetadataVO other) {
        setDataSetName(other.getDataSetName());
        setExternalDocumentation(other.getExternalDocumentation());
        setFeatureType(other.getFeatureType());
        setNumberOfFeatures(other.getNumberOfFeatures());
        setOceanicParameterRanges(copyOf(other.getOceanicParameterRanges()));
        setOptionalMetadataMap(copyOf(other.getOptionalMetadataMap()));
        setPhenomenons(other.getPhenomenons());
        setQualityProtocol(other.getQualityProtocol());
        setSpatioTemporalParameterCRSs(copyOf(other.getSpatioTemporalParameterCRSs()));
        setSpatioTemporalParameterRanges(copyOf(other.getSpatioTemporalParameterRanges()));
        setThesaurus(other.getThesaurus());
        featureMetadatas = copyOf(other.featureMetadatas);
        recordMetadatas = copyOf(other.recordMetadatas);
        platforms = copyOf(other.platforms);
    }

    private static <K, V> Map<K, V> copyOf(Map<K, V> map) {
        return map == null ? null : new LinkedHashMap<K, V>(map);
    }

    private static <E> List<E> copyOf(List<E> list) {
        return list == null ? null : new ArrayList<E>(list);
    }

    public List<String> getFeatureMetadatas() {
        return featureMetadatas;
    }

    public void setFeatureMetadatas(List<String> featureMetadatas) {
        this.featureMetadatas = featureMetadatas;
    }

    public Map<String, RecordMetadataVO> getRecordMetadatas() {
        return recordMetadatas;
    }

    public void setRecordMetadatas(Map<String, RecordMetadataVO> recordMetadatas) {
        this.recordMetadatas = recordMetadatas;
    }

    public List<String> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(List<String> platforms) {
        this.platforms = platforms;
    }
}
