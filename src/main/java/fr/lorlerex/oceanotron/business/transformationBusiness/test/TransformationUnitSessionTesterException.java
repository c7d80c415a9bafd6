package fr.lorlerex.oceanotron.business.transformationBusiness.test;

/**
 * Wraps any error of the transformation unit tester.
 */
public class TransformationUnitSessionTesterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransformationUnitSessionTesterException(String message, Throwable cause) {
        super(message, cause);
    }
}
