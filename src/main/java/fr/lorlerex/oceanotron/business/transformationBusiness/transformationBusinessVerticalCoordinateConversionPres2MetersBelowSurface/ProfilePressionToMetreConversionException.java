package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;

/**
 * Wraps, with the failing step in the message and the original as cause, any failure of the unit
 * that is not already a BusinessTransformationException.
 */
public class ProfilePressionToMetreConversionException extends BusinessTransformationException
{
    private static final long serialVersionUID = 1L;

    public ProfilePressionToMetreConversionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
