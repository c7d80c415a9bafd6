package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;

/**
 * Wraps any failure of a SurvalRDBMSToPointSeries session call, with the call's signature in its message.
 */
public class SurvalRDBMSToPointSeriesException extends BusinessStorageException {

	private static final long serialVersionUID = 1L;

	public SurvalRDBMSToPointSeriesException(String message, Throwable cause) {
		super(message, cause);
	}
}
