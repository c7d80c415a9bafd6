package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;

/**
 * Raised by ArgoNetCDFToProfileBase when a handler fails with anything other than a BusinessStorageException;
 * the failure is kept as the cause.
 */
public class ArgoNetCDFToProfileException extends BusinessStorageException
{
    private static final long serialVersionUID = 1L;

    public ArgoNetCDFToProfileException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
