/*
 * Pairs a Status with a feature; both fields are mutable and may be null, since the no-argument
 * constructor leaves them unset for the setters to fill later.
 */
package fr.lorlerex.oceanotron.valueObject.ocsml;

import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;

/**
 * A unit's answer in the chain: its status and the feature, if any.
 */
public class FeatureResponseVO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Status status;
    private AbstractFeature feature;

    public FeatureResponseVO() {
    }

    public FeatureResponseVO(Status status, AbstractFeature feature) {
        this.status = status;
        this.feature = feature;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public AbstractFeature getFeature() {
        return feature;
    }

    public void setFeature(AbstractFeature feature) {
        this.feature = feature;
    }
}
