package fr.lorlerex.oceanotron.dataset.types;

/**
 * The kinds of feature a storage unit turns its data source into.
 */
public enum FeatureType {
    PROFILE, POINTSERIES, TRAJECTORY;
}
