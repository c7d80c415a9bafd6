package fr.lorlerex.oceanotron.dataset.types;

/**
 * STORED: a storage unit alone; TRANSFORMED: a storage unit followed by transformation units.
 */
public enum DataSetType {
    STORED, TRANSFORMED;
}
