package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;

/**
 * Raised by OceansitesNetCDFToPointSeriesSession when a handler fails with anything other than a
 * BusinessStorageException; the failure is kept as the cause.
 */
public class OceansitesNetCDFToPointSeriesException extends BusinessStorageException
{
    private static final long serialVersionUID = 1L;

    public OceansitesNetCDFToPointSeriesException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
