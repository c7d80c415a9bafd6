package fr.lorlerex.oceanotron.business.storageBusiness.test;

/**
 * Wraps any error of the storage unit tester.
 */
public class StorageUnitSessionTesterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StorageUnitSessionTesterException(String message, Throwable cause) {
        super(message, cause);
    }
}
