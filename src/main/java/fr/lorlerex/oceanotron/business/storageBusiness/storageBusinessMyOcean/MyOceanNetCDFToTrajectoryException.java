package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;

/**
 * Raised by MyOceanNetCDFToTrajectorySession when a handler fails with anything other than a BusinessStorageException;
 * the failure is kept as the cause.
 */
public class MyOceanNetCDFToTrajectoryException extends BusinessStorageException
{
    private static final long serialVersionUID = 1L;

    public MyOceanNetCDFToTrajectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
