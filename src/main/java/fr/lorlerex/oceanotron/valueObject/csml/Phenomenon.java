package fr.lorlerex.oceanotron.valueObject.csml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An observed parameter (e.g. TEMP, sea_water_temperature). Features and metadata key their records, ranges and
 * phenomena by its standard name.
 */
public class Phenomenon implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String shortName;
    private String description;
    private String authority;
    private String standardName;

    public Phenomenon() {
    }

    public Phenomenon(String shortName, String description, String authority, String standardName) {
        this.shortName = shortName;
        this.description = description;
        this.authority = authority;
        this.standardName = standardName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getStandardName() {
        return standardName;
    }

    public void setStandardName(String standardName) {
        this.standardName = standardName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    /**
     * @return a new map holding this phenomenon under its standard name
     */
    public Map<String, Phenomenon> getPhenomenonsAsMap() {
        Map<String, Phenomenon> map = new LinkedHashMap<String, Phenomenon>();
        map.put(standardName, this);
        return map;
    }

    /**
     * @return the criteria name of this phenomenon's record values, e.g. "feature.record.TEMP.value" (the record
     *         metadata names, such as "TEMP.quality_flag", start with the same short name)
     */
    public String getRecordValueCodeVO() {
        return "feature.record." + shortName + ".value";
    }
}
