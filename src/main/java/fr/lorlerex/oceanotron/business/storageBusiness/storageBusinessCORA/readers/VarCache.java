/*
 * Loads one NetCDF variable and its _QC companion fully into memory when constructed, then answers
 * per-profile, per-level lookups from those arrays. getData turns fill values into NaN through
 * isDataFillValue, and getQC turns the character flag into a number.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ucar.ma2.Array;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class VarCache {
	
	private Log logger = LogFactory.getLog(VarCache.class);

	Variable var;
	Variable varQC;
	
	private Array varData = null;
	private Array varQCData = null;
	private NetcdfFile netcdfFile;
	
	public VarCache(NetcdfFile netcdfFile, String varName) {
		super();
		this.netcdfFile = netcdfFile;
		
		logger.debug("create var cache for " + varName + " in file " + netcdfFile.getLocation());
		var = netcdfFile.findVariable(varName);
		varQC = netcdfFile.findVariable(varName+"_QC");
		// A failed data read aborts construction, whereas a failed QC read below is only logged
		// and leaves varQCData null.
		try {
			varData = var.read();
		} catch (IOException e) {
			throw new StorageUnitSessionException("unable to read data for variable " + varName + "in netcdf file " + netcdfFile.getLocation());
		}
		try {
			varQCData = varQC.read();
		} catch (IOException e) {
			 logger.error( "unable to read QCs for variable " + varName);
		}

	}

	/**
	 * begin at 1 
	 */
	public double getData(int numProf, int level) {

		double dval = Double.NaN;

				try {
					// numProf is shifted to a zero-based row while level is used as is, so numProf
					// 1, level 0 reads element (0,0). Any read error is logged and gives NaN.
					dval = varData.getDouble(varData.getIndex().set(numProf -1, level));
				} catch (Exception e) {
					logger.error( "error reading data in file " +
									"numProf=" + numProf + "level=" + level + 
									" in file " + netcdfFile.getLocation());
					e.printStackTrace();
					return dval;
				}
				if (isDataFillValue(dval) ) {
					return Double.NaN;
				}
		return dval;
	}
	
	public double getQC(int numProf, int level) {

		// QC flags are stored as characters, so '4' becomes 4.0, and a non-digit character takes
		// whatever Character.getNumericValue returns for it.
		char qcvalChar = varQCData.getChar(varQCData.getIndex().set(numProf -1, level));
		int entier = Character.getNumericValue(qcvalChar);
		double qcValue = (double) entier;
		return qcValue;
	}

	/**
	 * Matches when the read value equals the _FillValue attribute numerically; false when
	 * the variable has no _FillValue attribute.
	 */
	public boolean isDataFillValue(double data) {
		Attribute fill = var.findAttribute("_FillValue");
		if (fill == null) {
			return false;
		}
		Number fillNum = fill.getNumericValue();
		if (fillNum == null) {
			return String.valueOf(data).equals(fill.getValue(0).toString());
		}
		return data == fillNum.doubleValue();
	}
	
}
