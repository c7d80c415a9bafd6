package fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf;

/**
 * Simple <code>Exception</code> related to a NetCDF file resource.
 *
 */
public class NetcdfFileException extends Exception {

	/**
	 * Constructor of a NetcdfFileException.
	 * @param message
	 */
	public NetcdfFileException(String message) {
		// Carries only a message; no cause is chained.
		super(message);
	}
}
