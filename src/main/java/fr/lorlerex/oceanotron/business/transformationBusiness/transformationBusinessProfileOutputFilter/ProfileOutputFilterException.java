package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;

/**
 * Wraps, with the failing step in the message and the original as cause, any failure of the unit
 * that is not already a BusinessTransformationException.
 */
public class ProfileOutputFilterException extends BusinessTransformationException
{
    private static final long serialVersionUID = 1L;

    public ProfileOutputFilterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
