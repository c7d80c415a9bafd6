package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;

/**
 * Wraps, with the failing step in the message and the original as cause, any failure of the unit
 * that is not already a BusinessTransformationException.
 */
public class PointSeriesToPointException extends BusinessTransformationException
{
    private static final long serialVersionUID = 1L;

    public PointSeriesToPointException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
