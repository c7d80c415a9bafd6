package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessGOSUD;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;

/**
 * Raised by ArgoNetCDFToTrajectoryBase when a handler fails with anything other than a BusinessStorageException;
 * the failure is kept as the cause.
 */
public class ArgoNetCDFToTrajectoryException extends BusinessStorageException
{
    private static final long serialVersionUID = 1L;

    public ArgoNetCDFToTrajectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
