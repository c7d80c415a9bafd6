/*
 * Holds dataset-level descriptions as plain mutable fields: each getter returns the stored object
 * itself and maps are kept by reference, so a caller that edits a returned map edits this
 * metadata; subclasses copy them when they need a separate instance.
 */
package fr.lorlerex.oceanotron.valueObject.metadata;

import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;

import java.util.LinkedHashMap;
import java.util.Map;

import org.opengis.referencing.crs.SingleCRS;

/**
 * Metadata of a collection of features: phenomena, spatio-temporal and oceanic ranges (ranges keyed by axis or by
 * phenomenon standard name), CRSs, number of features and descriptive texts.
 */
public class FeatureCollectionMetadataVO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String dataSetName;
    private String externalDocumentation;
    private String featureType;
    /**
     * Boxed so that an unknown count can stay null.
     */
    private Integer numberOfFeatures;
    /**
     * Keyed by phenomenon standard name, the same key that Phenomenon.getPhenomenonsAsMap uses.
     */
    private Map<String, ParameterRangeVO> oceanicParameterRanges;
    private Map<String, Object> optionalMetadataMap;
    /**
     * One Phenomenon, either simple or a CompositePhenomenon of several; getPhenomenonsAsMap turns
     * either form into a map.
     */
    private Phenomenon phenomenons;
    private String qualityProtocol;
    /**
     * One CRS per axis, X to T; the map may leave axes out, and the field is null until set.
     */
    private Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalParameterCRSs;
    /**
     * Each ParameterRangeVO holds Object bounds, numbers or dates for T, so readers must cast
     * them.
     */
    private Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalParameterRanges;
    private String thesaurus;

    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public String getExternalDocumentation() {
        return externalDocumentation;
    }

    public void setExternalDocumentation(String externalDocumentation) {
        this.externalDocumentation = externalDocumentation;
    }

    public String getFeatureType() {
        return featureType;
    }

    public void setFeatureType(String featureType) {
        this.featureType = featureType;
    }

    public Integer getNumberOfFeatures() {
        return numberOfFeatures;
    }

    public void setNumberOfFeatures(Integer numberOfFeatures) {
        this.numberOfFeatures = numberOfFeatures;
    }

    public Map<String, ParameterRangeVO> getOceanicParameterRanges() {
        return oceanicParameterRanges;
    }

    public void setOceanicParameterRanges(Map<String, ParameterRangeVO> oceanicParameterRanges) {
        this.oceanicParameterRanges = oceanicParameterRanges;
    }

    public Map<String, Object> getOptionalMetadataMap() {
        return optionalMetadataMap;
    }

    /**
     * Accepts a raw Map, so key and value types are not checked when the map is stored; a
     * feature's Map<String, String>, for example, can be passed in.
     */
    public void setOptionalMetadataMap(Map optionalMetadataMap) {
        this.optionalMetadataMap = optionalMetadataMap;
    }

    public Phenomenon getPhenomenons() {
        return phenomenons;
    }

    public void setPhenomenons(Phenomenon phenomenons) {
        this.phenomenons = phenomenons;
    }

    /**
     * @return the phenomena by standard name (empty when there are none)
     */
    public Map<String, Phenomenon> getPhenomenonsAsMap() {
        // Null gives a fresh empty map on each call and a simple phenomenon a fresh one-entry map,
        // but a composite returns its own internal map, so adding to the result changes the
        // composite.
        return phenomenons == null ? new LinkedHashMap<String, Phenomenon>() : phenomenons.getPhenomenonsAsMap();
    }

    public String getQualityProtocol() {
        return qualityProtocol;
    }

    public void setQualityProtocol(String qualityProtocol) {
        this.qualityProtocol = qualityProtocol;
    }

    public Map<SpatioTemporalAxisNames, SingleCRS> getSpatioTemporalParameterCRSs() {
        return spatioTemporalParameterCRSs;
    }

    public void setSpatioTemporalParameterCRSs(Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalParameterCRSs) {
        this.spatioTemporalParameterCRSs = spatioTemporalParameterCRSs;
    }

    public Map<SpatioTemporalAxisNames, ParameterRangeVO> getSpatioTemporalParameterRanges() {
        return spatioTemporalParameterRanges;
    }

    public void setSpatioTemporalParameterRanges(Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalParameterRanges) {
        this.spatioTemporalParameterRanges = spatioTemporalParameterRanges;
    }

    public String getThesaurus() {
        return thesaurus;
    }

    public void setThesaurus(String thesaurus) {
        this.thesaurus = thesaurus;
    }
}
