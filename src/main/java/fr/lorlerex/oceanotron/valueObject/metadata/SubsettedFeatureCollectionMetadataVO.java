/*
 * Extends the collection metadata with two nullable counters describing one page of results: the
 * id of the page's first feature and how many features the page holds. They are set and read
 * separately, and neither is checked against the other.
 */
package fr.lorlerex.oceanotron.valueObject.metadata;

/**
 * Metadata of the features a query returned, with the page they fill.
 */
public class SubsettedFeatureCollectionMetadataVO extends FeatureCollectionMetadataVO {

    private static final long serialVersionUID = 1L;

    private Integer firstFeaturetIdInPage;
    private Integer numberOfFeaturesInPage;

    public Integer getFirstFeaturetIdInPage() {
        return firstFeaturetIdInPage;
    }

    public void setFirstFeaturetIdInPage(Integer firstFeaturetIdInPage) {
        this.firstFeaturetIdInPage = firstFeaturetIdInPage;
    }

    public Integer getNumberOfFeaturesInPage() {
        return numberOfFeaturesInPage;
    }

    public void setNumberOfFeaturesInPage(Integer numberOfFeaturesInPage) {
        this.numberOfFeaturesInPage = numberOfFeaturesInPage;
    }
}
