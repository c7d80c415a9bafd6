/*
 * Checked exception that carries only a text message, with no cause.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet;

public class SeadatanetException extends Exception {

    public SeadatanetException(String message) {
        super(message);
    }
}
