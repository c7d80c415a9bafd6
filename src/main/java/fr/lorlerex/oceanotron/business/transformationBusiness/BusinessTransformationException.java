/*
 * Checked exception that transformation units throw when they reject a query or a feature; the
 * second constructor keeps the underlying failure as its cause.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness;

/**
 * Checked error of the transformation business layer.
 */
public class BusinessTransformationException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusinessTransformationException(String message) {
        super(message);
    }

    public BusinessTransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
