package fr.lorlerex.oceanotron.valueObject.csml;

import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A feature: identification, its phenomenon (simple or composite), one record of measures per phenomenon standard
 * name, optional metadata (name to text) and the class of the feature it stands for.
 */
public abstract class AbstractFeature implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String platformCode;
    private Phenomenon phenomenon;
    private Map<String, RecordVO> recordVOs = new LinkedHashMap<String, RecordVO>();
    private Map<String, String> optionalMetadataMap = new LinkedHashMap<String, String>();
    private Class valueClass;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public void setPlatformCode(String platformCode) {
        this.platformCode = platformCode;
    }

    public Phenomenon getPhenomenon() {
        return phenomenon;
    }

    public void setPhenomenon(Phenomenon phenomenon) {
        this.phenomenon = phenomenon;
    }

    /**
     * @return the phenomena by standard name (empty when the feature has none)
     */
    public Map<String, Phenomenon> getPhenomenonsAsMap() {
        return phenomenon == null ? new LinkedHashMap<String, Phenomenon>() : phenomenon.getPhenomenonsAsMap();
    }

    public Map<String, RecordVO> getRecordVOs() {
        return recordVOs;
    }

    public void setRecordVOs(Map<String, RecordVO> recordVOs) {
        this.recordVOs = recordVOs;
    }

    /**
     * @return the record of the phenomenon of this standard name
     */
    public RecordVO getMeasures(String standardName) {
        return recordVOs.get(standardName);
    }

    /**
     * Puts the record under the phenomenon's standard name and adds the phenomenon to the feature's.
     */
    public void setMeasures(Phenomenon phenomenon, RecordVO record) {
        recordVOs.put(phenomenon.getStandardName(), record);
        this.phenomenon = PhenomenonHelper.updatePhenomenon(this.phenomenon, phenomenon);
    }

    public Map<String, String> getOptionalMetadataMap() {
        return optionalMetadataMap;
    }

    public void setOptionalMetadataMap(Map<String, String> optionalMetadataMap) {
        this.optionalMetadataMap = optionalMetadataMap;
    }

    public void addToOptionalMetadataMap(String key, String value) {
        optionalMetadataMap.put(key, value);
    }

    public void putAllToOptionalMetadataMap(Map<String, String> metadata) {
        optionalMetadataMap.putAll(metadata);
    }

    public void setValueClass(Class valueClass) {
        this.valueClass = valueClass;
    }
}
