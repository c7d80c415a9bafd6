/*
 * Checked exception that the storage business layer throws with a message, optionally wrapping the
 * failure that caused it.
 */
package fr.lorlerex.oceanotron.business.storageBusiness;

/**
 * Checked error of the storage business layer.
 */
public class BusinessStorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusinessStorageException(String message) {
        super(message);
    }

    public BusinessStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
