/*
 * Unchecked exception for failures inside a storage unit session. Callers need not declare it, and
 * it carries a message, a cause, or both.
 */
package fr.lorlerex.oceanotron.business.storageBusiness;

/**
 * Unchecked error of a storage unit session.
 */
public class StorageUnitSessionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StorageUnitSessionException(String message) {
        super(message);
    }

    public StorageUnitSessionException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageUnitSessionException(Throwable cause) {
        super(cause);
    }
}
