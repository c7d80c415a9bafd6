package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;

/**
 * Raised by MyOceanNetCDFToProfileSession when a handler fails with anything other than a BusinessStorageException;
 * the failure is kept as the cause.
 */
public class MyOceanNetCDFToProfileException extends BusinessStorageException
{
    private static final long serialVersionUID = 1L;

    public MyOceanNetCDFToProfileException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
