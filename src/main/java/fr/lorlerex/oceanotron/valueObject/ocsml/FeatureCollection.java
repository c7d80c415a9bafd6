package fr.lorlerex.oceanotron.valueObject.ocsml;

import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;

import java.util.List;

/**
 * A list of features read in order, one at a time.
 */
public class FeatureCollection implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final List<AbstractFeature> features;

    /** Index of the next feature to give. */
    private int next;

    public FeatureCollection(List<AbstractFeature> features) {
        this.features = features;
    }

    public void addFeature(AbstractFeature feature) {
        features.add(feature);
    }

    public boolean hasNextFeature() {
        return next < features.size();
    }

    public AbstractFeature getNextFeature() {
        return features.get(next++);
    }

    public int size() {
        return features.size();
    }
}
