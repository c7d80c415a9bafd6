package fr.lorlerex.oceanotron.manager;

/**
 * Raised by the managers when the configuration cannot give what is asked.
 */
public class ManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManagerException(String message) {
        super(message);
    }

    public ManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
