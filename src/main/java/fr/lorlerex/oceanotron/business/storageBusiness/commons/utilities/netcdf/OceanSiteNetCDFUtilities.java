package fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.Transcoder;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Class to encapsulate NetCDF file handling and parsing
 * 
 */
public class OceanSiteNetCDFUtilities implements NetCDFUtilities {

	/**
	 * Each instance owns one open NetcdfFile. The constructor opens it and close() releases it.
	 */
	private static Log logger = LogFactory.getLog(OceanSiteNetCDFUtilities.class);

    // attributs
    private NetcdfFile ncFile; // NetCDF file
    private final String ncFileName; // NetCDF file name
    private final String ncFileFormat; // NetCDF file format
	private String expectedNcFileFormat = null; // netcdf file format (expected)
	private NetCDFFileTypeVariablesMap ncFileType; // netcdf file type (expected)

    // File types
    private static final String PROFILE = "profile";
    private static final String POINTSERIES = "pointSeries";
    private static final String TRAJECTORY = "trajectory";

    // constants
    private static final String DEPTH_VARIABLE_STRING = "DEPTH";
    private static final String DEPH_VARIABLE_STRING = "DEPH";
    private static final String TIME_VARIABLE_STRING = "TIME";

	private static final String TIME_QC_VARIABLE_STRING = "TIME_QC";
	private static final String FILL_VALUE_VARIABLE_STRING = "_FillValue";
	private static final String STANDARD_NAME_VARIABLE_STRING = "standard_name";
	private static final String LONG_NAME_VARIABLE_STRING = "long_name";
	private static final String DESCRIPTION_VARIABLE_STRING = "long_name";
	private static final String UNIT_VARIABLE_STRING = "units";
    private static final String METADATA_SEPARATOR = "_";


    private final static String STRING_FILL_VALUE = " ";
    private final static Double NUMERIC_FILL_VALUE = Double.NaN;

    // Values from the NetCDF library
    private final static String FILE_STRING_FILL_VALUE = " ";
    private final static Double FILE_FLOAT_FILL_VALUE = 9.96921E36; // from the NetCDF library
    private final static double FILE_DOUBLE_FILL_VALUE = 9.969209968386869E36; // from the NetCDF library
    private final static long FILE_INT_FILL_VALUE = -2147483647; // from the NetCDF library
    private final static byte FILE_BYTE_FILL_VALUE = -127; // from the NetCDF library

    private static final String DIMENSION_TIME = TIME_VARIABLE_STRING;
    private static final String DIMENSION_DEPTH = DEPTH_VARIABLE_STRING;

    private static final String LAT_VARIABLE_STRING = "LATITUDE";
    private static final String LON_VARIABLE_STRING = "LONGITUDE";
	private static final String POSITION_QC_VARIABLE_STRING = "POSITION_QC";

	// fields necessary for date conversion
    private static final int DAYS_TO_MILLIS_FACTOR = 1000 * 60 * 60 * 24; //number of millis in a day
    /**
     * This is the milliseconds since the Java epoch for 1950-01-01 00:00:00 GMT, the origin for
     * TIME values read as days. Month 0 is January. MILLISECOND must be reset because Calendar.set
     * leaves the milliseconds of the current time in place.
     */
    private static final long CALENDAR_OFFSET;
    static {
    	Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    	calendar.set(1950, 0, 1, 0, 0, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
    	CALENDAR_OFFSET = calendar.getTimeInMillis();
    }

	private String _flagsProperty; // properties file for flag values
	private String _voFlagsProperty; // properties file for flag value objects

	private Map<CodeVO.recordMetadata, String> _recordsMetadataMap;

	/**
	 * list of accepted QC values
	 */
	private ArrayList<Double> acceptedQC;

    /**
     * OceanSiteNetCDFUtilities constructor
     * @param location NetCDF file location
     * @throws IOException
     * @throws NetcdfFileException
     */
    public OceanSiteNetCDFUtilities(String location, String flagsProperty, String voFlagsProperty) throws IOException, NetcdfFileException {
        if (logger.isDebugEnabled()) logger.debug(
    		"Ouverture du fichier NetCDF : " + location);

        if (location==null) throw new IOException();

        this._flagsProperty = flagsProperty;
        this._voFlagsProperty = voFlagsProperty;

        // open file
        this.ncFile = NetcdfFile.open(location);
        // determine netcdf file type
        boolean typed = false;
        try {
       	    this.ncFileType = NetCDFFileTypeFactory.getNCFileFromNetCDFFile(this);
       	    typed = true;
        } finally {
            if (!typed) this.ncFile.close();
        }
        // calculate file name
        File file = new File(location);
        this.ncFileName = file.getName();
        // determine netcdf file format
        try {
            // ncFile is opened before the type factory is called, because the factory is handed
            // this. ncFileType is assigned before this call because readAttribute falls back on
            // its name mapping when data_type is not found directly.
            this.ncFileFormat = getNetCDFFileFormat();
        } catch (Exception e) {
                    this.ncFile.close();
                    throw new NetcdfFileException(e.getMessage());
        }
    }

    /**
     * OceanSiteNetCDFUtilities constructor
     * @param location NetCDF file location
     * @param dataType expected data format
     * @throws IOException
     * @throws NetcdfFileException
     */
    public OceanSiteNetCDFUtilities(String location, String dataType, String flagsProperty, String voFlagsProperty) throws IOException, NetcdfFileException {
        if (logger.isDebugEnabled()) logger.debug("open NetCDF file: " + location);

        if (location==null) throw new IOException();

        this.expectedNcFileFormat = dataType;

        // open file
        this.ncFile = NetcdfFile.open(location);
        // determine netcdf file type
        boolean typed = false;
        try {
       	    this.ncFileType = NetCDFFileTypeFactory.getNCFileFromNetCDFFile(this, dataType);
       	    typed = true;
        } finally {
            if (!typed) this.ncFile.close();
        }
        // calculate file name
        File file = new File(location);
        this.ncFileName = file.getName();
        // determine netcdf file format
        try {
            this.ncFileFormat = getNetCDFFileFormat();
        } catch (Exception e) {
            this.ncFile.close();
            throw new NetcdfFileException(e.getMessage());
        }
        
        this._flagsProperty = flagsProperty;
        this._voFlagsProperty = voFlagsProperty;
    }

    /**
     * Besides opening the file, this constructor parses the accepted QC values and keeps the
     * records-metadata map that getValueIn2DArray and readVariable use. On any failure after the
     * open, the file is closed before NetcdfFileException is thrown.
     */
    public OceanSiteNetCDFUtilities(String location, String dataType,
    		Map<CodeVO.recordMetadata, String> recordsMetadataMap,
    		List<String> qcflags)
    		throws IOException, NetcdfFileException {
        if (logger.isDebugEnabled()) {
        	logger.debug("open NetCDF file: " + location);
        }

        if (location==null) {
        	logger.error("filename is null. OceanSiteNetCDFUtilities can not open file");
        	throw new IOException();
        }

        this.expectedNcFileFormat = dataType;

        logger.trace("start reading file " + location);

        // open file
        this.ncFile = NetcdfFile.open(location);

        try {
	        // determine netcdf file type
	       	this.ncFileType = NetCDFFileTypeFactory.getNCFileFromNetCDFFile(this, dataType);
	
	        // calculate file name
	        File file = new File(location);
	        this.ncFileName = file.getName();

	        // save acceptedQC values
	        acceptedQC = new ArrayList<Double>();
	        // Each entry is parsed as a double, and "NaN" in any letter case becomes Double.NaN.
	        // An unparsable entry or a null list ends in NetcdfFileException.
	        for (String qc : qcflags) {
	        	if (qc.equalsIgnoreCase("NaN")) {
	        		acceptedQC.add(Double.NaN);
	        	} else {
	        		acceptedQC.add(Double.parseDouble(qc));
	        	}
	        }

        } catch (Exception e) {
        	if (this.ncFile!=null) {
	        		this.ncFile.close();
	        }
        	throw new NetcdfFileException(e.getMessage());
		}

        // determine netcdf file format
        try {
            this.ncFileFormat = getNetCDFFileFormat();
        } catch (Exception e) {
        	if (this.ncFile!=null) {
        		this.ncFile.close();
        	}
            throw new NetcdfFileException(e.getMessage());
        }

        // The map is assigned last, so it is still null while the type factory and the format
        // check run.
        this._recordsMetadataMap = recordsMetadataMap;
    }

    /**
     * Ensure file is closed on object destruction
     * @throws Throwable
     */
    @Override
    public void finalize() throws Throwable {
        this.close();
        super.finalize();
    }
    
    /**
     * An IOException while closing is logged and swallowed. finalize also calls this, so it can
     * run after an explicit close.
     */
    public void close() {
        try {
            this.ncFile.close();
        } catch (IOException e) {
        	if (logger.isErrorEnabled())
        		logger.error(MessagesBU.getString("NetCDFUtilities.errorClosingFile", this.ncFileName));
        }
    }

    /**
     * Return the file name
     * @return file name
     */
    @Override
    public String getNetCDFFileName() {
        return ncFileName;
    }

    /**
     * Return the netcdf file
     * @return netcdf file
     */
    @Override
    public NetcdfFile getNetCDFFile() {
        return ncFile;
    }

    @Override
    public NetCDFFileTypeVariablesMap getNetCDFFileTypeVariablesMap() {
        return ncFileType;
    }

    /**
     * Return the number of features contained in the netcdf file
     * @param param trajectory references (delta time, orthodromic distance), used for trajectory files
     * @return number of features
     */
    @Override
    public int getNumberOfFeatures(String ...param) {

    	// PROFILE files hold one feature per TIME entry and POINTSERIES files one per DEPTH entry.
    	// A null or other format gives 0.
    	if (PROFILE.equals(this.ncFileFormat)) {
    		// read the TIME dimension
    		Dimension aDim = ncFile.findDimension(DIMENSION_TIME);
    		if (aDim != null) {
    			return aDim.getLength();
    		} else {
    			throw new StorageUnitSessionException(
        			MessagesBU.getString(
        					"NetCDFUtilities.dimensionNotFound",
        					DIMENSION_TIME));
    		}
    	} else if (POINTSERIES.equals(this.ncFileFormat)) {
    		// read the DEPTH dimension
    		Dimension aDim = ncFile.findDimension(DIMENSION_DEPTH);
    		if (aDim != null) {
    			return aDim.getLength();
    		} else {
    			throw new StorageUnitSessionException(
    					MessagesBU.getString(
    							"NetCDFUtilities.dimensionNotFound",
    							DIMENSION_DEPTH));
    		}
    	} else if (TRAJECTORY.equals(this.ncFileFormat)) {
    		int deltaTimeRef = Integer.parseInt(param[0]);
    		int distanceOrthoRef = Integer.parseInt(param[1]);
    		return getNumberOfTrajectory(deltaTimeRef, distanceOrthoRef);
    	} else {
    		return 0;
    	}
    }
    
    @Override
    public int getNumberOfStations() {

    	// Stations lie on the other axis of each format: DEPTH for PROFILE and TIME for
    	// POINTSERIES.
    	if (PROFILE.equals(this.ncFileFormat)) {
    		// read the DEPTH dimension
    		Dimension aDim = ncFile.findDimension(DIMENSION_DEPTH);
    		return aDim.getLength();
    	} else if (POINTSERIES.equals(this.ncFileFormat)) {
    		// read the TIME dimension
    		Dimension aDim = ncFile.findDimension(DIMENSION_TIME);
    		return aDim.getLength();
    	} else {
    		return 0;
    	}
    }
    
    /**
     * Return the number of trajectory contained in the netcdf file
     * @return number of trajectories
     */
    private int getNumberOfTrajectory(int deltaTimeRef, int distanceOrthoRef) {

    	// Counts trajectories the same way getTrajectoriesInformation builds them. Per DEPTH
    	// level, measurements with POSITION_QC and TIME_QC both equal to 1 are walked in TIME
    	// order, and each break reported by isNewTrajectory adds one. A missing TIME or DEPTH
    	// dimension surfaces as StorageUnitSessionException.
    	int numberOfTrajectories = 0;
    	int numberOfDepth = 0;
    	int numberOfTime = 0;
    	int currentTimeIndex = 0;

    	try {
    		// read the TIME dimension
    		numberOfTime = ncFile.findDimension(DIMENSION_TIME).getLength();
    	} catch (Exception e) {
    		throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError", DIMENSION_TIME), e);
    	}

    	double lastTime,lastLat,lastLon;
    	double currentTime,currentLat,currentLon;
    	try {
    		// read the DEPTH dimension
    		numberOfDepth = ncFile.findDimension(DIMENSION_DEPTH).getLength();
    		// Initialize value of last position data
    		lastTime = 0;
    		lastLat = 0;
    		lastLon = 0;
    		currentTime = 0;
    		currentLat = 0;
    		currentLon = 0;
    	} catch (Exception e) {
    		throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError",DIMENSION_DEPTH), e);
    	}

    	// The first inner loop seeds the last position from the first point whose position and
    	// time QC are both 1. The second loop restarts at that same index, so its first comparison
    	// is the seed against itself. If no point qualifies, currentTimeIndex ends at the last
    	// TIME index and the last* values from before the loop are kept.
    	for (int depthIndex = 0; depthIndex < numberOfDepth; depthIndex++) {
    		for (int timeIndex = 0; timeIndex < numberOfTime; timeIndex++) {
    			currentTimeIndex = timeIndex;
    			// On verifie la qualite des donnees de position
    			if (	Double.parseDouble(get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING,currentTimeIndex,depthIndex).toString()) == 1
    					&&
    					Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING,currentTimeIndex,depthIndex).toString()) == 1) {

    				// La position est OK
    				// On charge les premieres valeurs de reference
    				lastTime = Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				lastLat  = Double.parseDouble(get2DArrayValueFromNetCDFArray(LAT_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				lastLon  = Double.parseDouble(get2DArrayValueFromNetCDFArray(LON_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				break;
    			}
    		}
    		for (int timeIndex = currentTimeIndex; timeIndex < numberOfTime; timeIndex++) {
    			// On verifie la qualite des donnees de position
    			if (	Double.parseDouble(get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING,timeIndex,depthIndex).toString()) == 1
    					&&
    					Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING,timeIndex,depthIndex).toString()) == 1) {

    				// La position est OK
    				// On charge les valeurs de la mesure courante
    				currentTime = Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				currentLat  = Double.parseDouble(get2DArrayValueFromNetCDFArray(LAT_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				currentLon  = Double.parseDouble(get2DArrayValueFromNetCDFArray(LON_VARIABLE_STRING,timeIndex,depthIndex).toString());

    				// On regarde si la courant d'un nouveau profil
    				if (isNewTrajectory(lastLon, lastLat, currentLon, currentLat, lastTime, currentTime, deltaTimeRef, distanceOrthoRef)) {
    					numberOfTrajectories ++;
    				}

    				// On sauve les informations de la mesure en cours en variable precedente
    				lastTime = currentTime;
    				lastLat = currentLat;
    				lastLon = currentLon;
    			}    			
    		}
	    	// Closes the trajectory still open at the end of this depth level, so every level adds
	    	// at least one, even a level with no accepted point. For example, one level with two
	    	// breaks gives 3.
	    	numberOfTrajectories ++;
    	}    	
    	return numberOfTrajectories;
    }
    
    /**
     * Check if the variable is the DEPTH or DEPH variable of the file
     *
     * @param variableName
     * @return
     */
    public boolean isVerticalVarDepth(String variableName) {

        // Compares only the mapped NetCDF name, so a name with no mapping gives false.
        boolean isDepth= false;
        //get netcdf variable name
        String netCDFName = ncFileType.getNetCDFVariableName(variableName);

        if (DEPTH_VARIABLE_STRING.equals(netCDFName) ||
        		DEPH_VARIABLE_STRING.equals(netCDFName)) {
            isDepth = true;
        }

        return isDepth;
    }

    /**
     * Return a 2D array variable value from NetCDF file at a given index
     * @param variableName variable name
     * @param index1 index number
     * @param index2 index number
     * @return variable value in an array
     */
    @Override
    public Object get2DArrayValueFromNetCDFArray(
    		String variableName,
    		int index1,
    		int index2) {

    	// get the variable value
        Object val = null;

    	// readVariable's not-found IllegalArgumentException passes through unchanged, and the
    	// range methods rely on it to substitute NaN. An IllegalArgumentException for an
    	// unrecognised data type is instead wrapped in StorageUnitSessionException by the last
    	// catch.
    	Variable localVar;
    	// find variable
    	try {
    		// get netcdf variable
    		localVar = readVariable(variableName);
    	} catch (IllegalArgumentException e ) {
    		// forwards the exception
    		throw e;
    	}

	    try {
            val = getValueIn2DArray(variableName,localVar,index1,index2);
    	} catch (IOException e) {
    		throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError",variableName), e);
		} catch (InvalidRangeException e) {
			// An out-of-range index1 is retried with index1 = 0, so a variable with a single entry
			// along its first dimension answers for any index1.
			try {
				// try to read attribute with only an index
	            val = getValueIn2DArray(variableName,localVar,0,index2);
			} catch (InvalidRangeException exc) {
        		throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.InvalidRangeException",variableName), exc);
			} catch (Exception exc) {
        		throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.error",variableName), exc);
			}
        } catch (Exception e) {
			// conversion problem
			throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.error",variableName), e);
		}
    	return val;
    }

	/**
	 * Reads one element of localVar at (index1, index2). Double, float, int and byte data come
	 * back as a Double; char data comes back as a trimmed String. A numeric result becomes
	 * NUMERIC_FILL_VALUE (NaN) when it equals the variable's fill value or when its QC is not in
	 * acceptedQC. This needs _recordsMetadataMap and acceptedQC, and only the constructor taking a
	 * records-metadata map sets them.
	 */
	private Object getValueIn2DArray(
			String variableName,
			Variable localVar,
			int index1,
			int index2)
					throws IOException, InvalidRangeException, ManagerException {

		// value is rejected when its associated QC is not accepted
		boolean qcvalid = true;
		// A variable whose name already ends with the quality-flag suffix is itself a QC variable.
		// Skipping the lookup for it also stops the recursive call below from searching for a QC
		// of a QC.
		if (!localVar.getFullName().endsWith(_recordsMetadataMap.get(CodeVO.recordMetadata.quality_flag))) {
			// locate QC value
			String associateQCName;
			// Latitude and longitude share one flag variable, POSITION_QC. Every other variable
			// uses its own full name followed by the quality-flag suffix.
			if (localVar.getFullName().equals(LAT_VARIABLE_STRING)
					|| localVar.getFullName().equals(LON_VARIABLE_STRING)) {
				associateQCName = POSITION_QC_VARIABLE_STRING;
			} else {
				associateQCName = localVar.getFullName() + _recordsMetadataMap.get(CodeVO.recordMetadata.quality_flag);
			}

			// Any failure while finding or reading the QC leaves qcvalid true, so a value with no
			// readable flag is kept.
			try {
				Variable associateQCVar = readVariable(associateQCName);
				Object QCval = getValueIn2DArray(associateQCName, associateQCVar, index1, index2);
				// Numeric QC reads always come back as Double from the branches below. A char QC
				// comes back as a String and is not checked against acceptedQC.
				if (QCval instanceof Double) {
					Double qcval = new Double(QCval.toString());
					// List.contains uses Double.equals, which treats NaN as equal to NaN. A "NaN"
					// entry in qcflags therefore accepts values whose QC element is itself a fill
					// value, since the recursive read has already turned that fill into NaN.
					qcvalid = acceptedQC.contains(qcval);
				}
			} catch (Exception e) {
			}
		}
		//calculate section
		String arraySection = index1 + ":" + index1;
		// The section fixes one element on the first two dimensions and takes the whole range on a
		// third and fourth; only element 0 of the read is used. For example, a 2D variable with
		// index1 = 5 and index2 = 2 gives "5:5,2:2", while a 1D variable ignores index2 and gives
		// "5:5".
		int dimension = localVar.getDimensions().size();
        // value
        Object val = null;
		Object fillValue = getFillValue(variableName);
		boolean isEqual = false;
		if (dimension >= 2) {
			arraySection += "," + index2 + ":" + index2;
		}
		if (dimension >= 3) {
			arraySection += ",:";
		}
		if (dimension >= 4) {
			arraySection += ",:";
		}

		Object javaArray = localVar.read(arraySection).copyTo1DJavaArray();
		if (javaArray instanceof double[]) {
		    val = localVar.read(arraySection).getDouble(0);
			isEqual = val.equals(fillValue);
			if (isEqual || !qcvalid)
				val = NUMERIC_FILL_VALUE;
		} else if (javaArray instanceof float[]) {
		    // Going through String.valueOf keeps the float's shortest decimal form, so 9.96921E36f
		    // becomes the Double 9.96921E36. That still equals a fill value converted the same way
		    // in getFillValue, whereas widening the float directly gives a nearby but unequal
		    // double.
		    val = Double.valueOf(String.valueOf(localVar.read(arraySection).getFloat(0)));
			isEqual = val.equals(fillValue);
			if (isEqual || !qcvalid)
				val = NUMERIC_FILL_VALUE;
		} else if (javaArray instanceof int[]) {
		    val = Double.valueOf(String.valueOf(localVar.read(arraySection).getInt(0)));
			isEqual = val.equals(fillValue);
			if (isEqual || !qcvalid)
				val = NUMERIC_FILL_VALUE;
		} else if (javaArray instanceof byte[]) {
		    val = Double.valueOf(String.valueOf(localVar.read(arraySection).getByte(0)));
			isEqual = val.equals(fillValue);
			if (isEqual || !qcvalid)
				val = NUMERIC_FILL_VALUE;
		} else if (javaArray instanceof char[]) {
		    // The char branch joins every character of the section into one string. It becomes
		    // STRING_FILL_VALUE only when it equals the fill value and its QC is accepted. In
		    // every other case, including a rejected QC, the trimmed text is returned.
		    val = String.valueOf((char[]) javaArray);
			isEqual = val.equals(fillValue);
			if (isEqual && qcvalid)
				val = STRING_FILL_VALUE;
			else
				val = ((String)val).trim();
		} else {
			// unrecognised
			throw new IllegalArgumentException(MessagesBU.getString(
					"NetCDFUtilities.errorType",
					variableName,
					javaArray.getClass().toString()));
		}

		return val;
	}

    /**
     * Return an indexed variable value from NetCDF file
     * @param variableName variable name
     * @return variable value
     */
    @Override
    public Object getFeatureValueFromNetCDFArray(String variableName, int index) {
		// transparent access to 2D arrays
    	return get2DArrayValueFromNetCDFArray(variableName, index, 0);
    }

    /**
     * Return a single value (not indexed) variable value from NetCDF file
     * @param variableName variable name
     * @return variable value as an Object
     */
    @Override
    public Object getSingleValueFromNetCDF(String variableName) {
    	// just as accessing the feature at the station 0
		return get2DArrayValueFromNetCDFArray(variableName, 0, 0);
    }

    /**
     * Return the minimum value from a variable contained in the netcdf file
     * @param variableName variable name
     * @return min value of all variable values
     */
    public Object getMinValueFromNetCDF(String variableName) {
    	return getMinValueFromNetCDF(variableName, 0);
    }

    private double getValObjectValueAsDouble(Object value) {
    	double da = 0;
        if (value instanceof Float ) da = ((Float) value).floatValue();
        else if (value instanceof Double) da = ((Double) value);
        else if (value instanceof Integer) da = ((Integer) value).intValue();
        else if (value instanceof Byte) da = ((Byte) value).byteValue();
        else if (value instanceof Character) da = ((Character) value).charValue();
        return da;
    }
    private boolean isAMoreThanB(Object value, Object other) {
    	double da = 0, db = 0;
        if (value instanceof Float ) {
        	da = ((Float) value).floatValue();
        	db = ((Float) other).floatValue();
        } else if (value instanceof Double) {
        	da = ((Double) value);
        	db = ((Double) other);
        } else if (value instanceof Integer) {
        	da = ((Integer) value).intValue();
        	db = ((Integer) other).intValue();
        } else if (value instanceof Byte) {
        	da = ((Byte) value).byteValue();
        	db = ((Byte) other).byteValue();
        } else if (value instanceof Character) {
        	da = ((Character) value).charValue();
        	db = ((Character) other).charValue();
        }
        return da > db;
    }

    /**
     * Returns "min" and "max" over one feature. For POINTSERIES it walks the first index with the
     * second fixed at featureNumber; otherwise it walks the second index with the first fixed at
     * featureNumber. Only Double values are scanned, and a String comes back as the first element
     * for both bounds. An absent variable gives NaN for both.
     */
    public HashMap<String, Object> getMinMaxValuesFromNetCDF(String variableName, int featureNumber) {

    	// create hashmap to store values
    	HashMap<String, Object> minMax = new HashMap<String, Object>();

    	if (!isParameterInFileVariables(variableName)) {
    		minMax.put("min", NUMERIC_FILL_VALUE);
    		minMax.put("max", NUMERIC_FILL_VALUE);
    		return minMax;
    	}

		Object fillValue = getFillValue(variableName);
    	// get first value
    	Object minValue = null;
    	Object maxValue = null;
		if (POINTSERIES.equals(this.ncFileFormat)) {
	    	minValue = get2DArrayValueFromNetCDFArray(variableName, 0, featureNumber);
		} else {
	    	minValue = get2DArrayValueFromNetCDFArray(variableName, featureNumber, 0);
		}

		maxValue = minValue;
    	if (minValue instanceof Double) {
			minValue = getMinOrMaxDoubleValue(minValue, variableName, fillValue, featureNumber, false);
    	}
    	if (maxValue instanceof Double) {
			maxValue = getMinOrMaxDoubleValue(maxValue, variableName, fillValue, featureNumber, true);
    	}
    	// set in hashmap
    	minMax.put("min", minValue);
    	minMax.put("max", maxValue);

    	return minMax;
    }
    /**
     * For the extent, a 1D variable uses its only dimension, and a 2D variable uses dimension 0
     * for POINTSERIES and dimension 1 otherwise. Three or more dimensions give 0, so the seed
     * comes back unchanged. The loop starts at 1 because the caller's seed is element 0. For
     * example, a POINTSERIES variable shaped (TIME=100, DEPTH=5) with featureNumber 2 scans
     * (1..99, 2).
     */
    private Object getMinOrMaxDoubleValue(Object minOrMaxValue, String variableName, Object fillValue, int featureNumber, boolean isMax) {
    	Variable var = readVariable(variableName);
    	int variableSize = var.getDimensions().size();

    	if (variableSize == 1) {
    		variableSize = var.getDimension(0).getLength();
    	} else if (variableSize == 2) {
    		if (POINTSERIES.equals(this.ncFileFormat))

    			variableSize = var.getDimension(0).getLength();
    		else
    			variableSize = var.getDimension(1).getLength();
    	} else {
    		variableSize = 0;
    	}

    	for (int i = 1; i < variableSize; i++) {
        	Object value = null;
    		if (POINTSERIES.equals(this.ncFileFormat))
    			value = get2DArrayValueFromNetCDFArray(variableName, i, featureNumber);
    		else
    			value = get2DArrayValueFromNetCDFArray(variableName, featureNumber, i);
            if (!value.equals(fillValue)) {
            	if (	(isMax && Comparator.isMax(value, minOrMaxValue)) 
            			|| (!isMax && Comparator.isMin(value, minOrMaxValue)) ) {
            		minOrMaxValue = value;
	        	}
            }
    	}
    	return minOrMaxValue;
    }
    /**
     * Return the minimum value from a variable contained in the netcdf file
     * @param variableName variable name
     * @return minimum value of all variable values
     */
    public Object getMinValueFromNetCDF(String variableName, int featureNumber) {

    	if (!isParameterInFileVariables(variableName)) {
    		return NUMERIC_FILL_VALUE;
    	}

		Object fillValue = getFillValue(variableName);
    	// get first value
    	Object minValue = null;
		if (POINTSERIES.equals(this.ncFileFormat)) {
	    	minValue = get2DArrayValueFromNetCDFArray(variableName, 0, featureNumber);
		} else {
	    	minValue = get2DArrayValueFromNetCDFArray(variableName, featureNumber, 0);
		}

    	if (minValue instanceof Double) {
    		minValue = getMinOrMaxDoubleValue(minValue, variableName, fillValue, featureNumber, false);
    	}
    	return minValue;
    }


    /**
     * Return the maximum value from a variable contained in the netcdf file
     * @param variableName variable name
     * @return maximum value of all the variable values
     */
    public Object getMaxValueFromNetCDF(String variableName) {
    	return getMaxValueFromNetCDF(variableName, 0);
    }

    /**
     * Return the maximum value from a variable contained in the netcdf file
     * @param variableName variable name
     * @return maximum value of all the variable values
     */
    public Object getMaxValueFromNetCDF(String variableName, int featureNumber) {

    	if (!isParameterInFileVariables(variableName)) {
    		return NUMERIC_FILL_VALUE;
    	}

		Object fillValue = getFillValue(variableName);
    	// get first value
    	Object maxValue = null;
		if (POINTSERIES.equals(this.ncFileFormat)) {
	    	maxValue = get2DArrayValueFromNetCDFArray(variableName, 0, featureNumber);
		} else {
	    	maxValue = get2DArrayValueFromNetCDFArray(variableName, featureNumber, 0);
		}

    	if (maxValue instanceof Double) {
    		maxValue = getMinOrMaxDoubleValue(maxValue, variableName, fillValue, featureNumber, true);
    	}
    	return maxValue;
    }

    /**
     * Return the 1rst position value from a given variable contained in the netcdf file
     * @param variableName variable name
     * @param qcName quality flag variable name
     * @return 1rst value of all the variable values
     */
    public Object getFirstPositionValueFromNetCDF(String variableName, String qcName){
    	return getFirstPositionValueFromNetCDF(variableName, 0, qcName);
    }
    /**
     * Returns the first non-NaN element along the feature, walked as in getMinOrMaxDoubleValue. A
     * variable of length 1 returns element 0 as read. When nothing qualifies, or the first value
     * is not a Double, total/cpt is 0.0/0 and the result is NaN.
     */
    public Object getFirstPositionValueFromNetCDF(String variableName, int featureNumber, String qcName){
    	Double total = 0d;
    	int cpt   = 0;

    	Object firstValue = null;
		if (POINTSERIES.equals(this.ncFileFormat)) {
			firstValue = get2DArrayValueFromNetCDFArray(variableName, 0, featureNumber);
		} else {
			firstValue = get2DArrayValueFromNetCDFArray(variableName, featureNumber, 0);
		}

    	Variable var = readVariable(variableName);
    	int variableSize = var.getDimensions().size();

    	if (variableSize == 1) {
    		variableSize = var.getDimension(0).getLength();
    	} else if (variableSize == 2) {
    		if (POINTSERIES.equals(this.ncFileFormat))

    			variableSize = var.getDimension(0).getLength();
    		else
    			variableSize = var.getDimension(1).getLength();
    	} else {
    		variableSize = 0;
    	}

    	// case of a scalar (not an array)
    	if (variableSize == 1) {
			return firstValue;
    	}

    	if (firstValue instanceof Double) {
    		for (int i = 0; i < variableSize; i++) {
            	Object value = null;
	    		if (POINTSERIES.equals(this.ncFileFormat))
	    			value = get2DArrayValueFromNetCDFArray(variableName, i, featureNumber);
	    		else
	    			value = get2DArrayValueFromNetCDFArray(variableName, featureNumber, i);
	            if (!value.equals(NUMERIC_FILL_VALUE)) {
	            	return value;
	        	}
	    	}
	    }
    	if (logger.isDebugEnabled()) logger.debug(total + "(total) / " + cpt + "(cpt) = " + total/cpt);
        return total/cpt;
    }

    /**
     * Return true if all the values of a variables are equal to the default netcdf value
     * @param variableName variable name
     * @return true if all the variable values are equal to the default netcdf value
     */
    @Override
    public boolean isOnlyDefaultValues(String variableName){

    	// Scans dimension 0 at second index 0. Values are compared after getValueIn2DArray has
    	// already turned fills into NaN or STRING_FILL_VALUE.
    	int variableSize = readVariable(variableName).getDimension(0).getLength();

    	for (int i = 0; i < variableSize; i++) {
    		Object value = getFeatureValueFromNetCDFArray(variableName, i);
            if (!value.equals(NUMERIC_FILL_VALUE) && !value.equals(STRING_FILL_VALUE)) return false;
    	}
        return true;
    }

    /**
     * Return an Object which can be a String or a Number from the NetCDF file
     * according to the wanted element : variable or global attribut
     * param name element name
     * @return Object value
     */
    public Object getAttributOrVariableFromNetCDF(String name) {
		// A global attribute wins over a variable of the same name, and the variable is read at
		// (0, 0).
		try {
			// first try for an Attribute named 'name'
			Attribute att = readAttribute(name);
			return att.isString() ? att.getStringValue() : att.getNumericValue();
		} catch (IllegalArgumentException e) {
			// then try for a Variable named 'name'
			return getSingleValueFromNetCDF(name);
		}
    }

    /**
     * Return the number of parameters (always 0)
     * @return 0
     */
    @Override
    public int getNumberOfParams() {
        return 0;
    }

    /**
     * Check if a given parameter is a variable
     * @return boolean true if a parameter is a variable
     */
    @Override
    public boolean isParameterInFileVariables(String parameterName){
        // This relies on readVariable throwing IllegalArgumentException only for an absent
        // variable. Any other failure is wrapped rather than taken as absence.
        try {
			// first try for a Variable named 'parameterName'
			readVariable(parameterName);
            return true;
		} catch (IllegalArgumentException e) {
			// if not found return false
			return false;
		} catch (Exception e) {
			// if an exception occurs, wrap it into a StorageUnitSessionException
			throw new StorageUnitSessionException(
					MessagesBU.getString("NetCDFUtilities.variableReadError",parameterName),
					e);
		}
    }

    /**
     * Check if a given parameter is an attribute
     * @return boolean true if a parameter is an attribute
     */
    @Override
    public boolean isParameterInFileAttributes(String parameterName) {
    	try {
			// first try for an Attribute named 'parameterName'
			readAttribute(parameterName);
            return true;
		} catch (IllegalArgumentException e) {
			// if not found return false
			return false;
		} catch (Exception e) {
			// if an exception occurs, wrap it into a StorageUnitSessionException
			throw new StorageUnitSessionException(
					MessagesBU.getString("NetCDFUtilities.variableReadError",parameterName),
					e);
		}
    }

    @Override
    public boolean isParameterInFile(String parameterName) {
    	return (isParameterInFileAttributes(parameterName) || isParameterInFileVariables(parameterName));
    }

    /**
     * Return a ParameterRangeVO for a criteria value
     *
     * @return ParameterRangeVO min and max Values
     */
    public ParameterRangeVO getDatasetOceanicParameterRange(String criteriaName) {
    	
        Object tempValue = null;
    	Object minValue = null;
    	Object maxValue = null;
		int numberOfDepth = 0;
		int numberOfTime = 0;

    	try {
    		// read the TIME dimension
    		numberOfTime = ncFile.findDimension(DIMENSION_TIME).getLength();
    	} catch (Exception e) {
    		throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError", DIMENSION_TIME), e);
    	}
    	try {
    		// read the DEPTH dimension
    		numberOfDepth = ncFile.findDimension(DIMENSION_DEPTH).getLength();
    	} catch (Exception e) {
    		throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError",DIMENSION_DEPTH), e);
    	}
    	if (logger.isDebugEnabled()) logger.debug("numberOfTime = " + numberOfTime);
    	if (logger.isDebugEnabled()) logger.debug("numberOfDepth = " + numberOfDepth);

    	// Unlike the per-feature range, the infinite seeds are returned as they are when nothing
    	// compares below or above them, for example when every cell is missing.
    	minValue       = Double.POSITIVE_INFINITY;
    	maxValue       = Double.NEGATIVE_INFINITY;
		for (int depthIndex = 0; depthIndex < numberOfDepth; depthIndex++) {
    		for (int timeIndex = 0; timeIndex < numberOfTime; timeIndex++) {

    			// A missing variable is logged and counted as NaN for each cell. Any other failure
    			// is wrapped in StorageUnitSessionException.
    			try {
	            	tempValue = get2DArrayValueFromNetCDFArray(criteriaName,timeIndex,depthIndex);
    			} catch (IllegalArgumentException e) {
    				// if not found put NaN in the temp Value
	    			if (logger.isWarnEnabled()) logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
	    			tempValue = Double.NaN;
    			} catch (Exception e) {
    				// if an exception occurs, wrap it into a StorageUnitSessionException
    				throw new StorageUnitSessionException(
    						MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
    						e);
    			}
    			// Test min
			    if (Comparator.isMin(tempValue, minValue)) {
			    	minValue = tempValue;
			    }
    			// Test max
			    if (Comparator.isMax(tempValue, maxValue)) {
			    	maxValue = tempValue;
			    }
			}
		}
    	if (logger.isDebugEnabled()) logger.debug(criteriaName  + " | min value : " + minValue + " max value : " + maxValue);
		// Calculation of min max value on variable criteria
		return new ParameterRangeVO(minValue, maxValue);
    }

    /**
     * Return a ParameterRangeVO for a criteria value
     *
     * @return ParameterRangeVO min and max Values
     */
    public ParameterRangeVO getFeatureParameterRange(String criteriaName, TrajectoryInformation trajectoryInformation) {

    	// TIME, in any letter case, yields a DateTime range; every other name yields a numeric
    	// one.
    	if (criteriaName.equalsIgnoreCase(TIME_VARIABLE_STRING))

    		return getFeatureTimeParameterRange(trajectoryInformation);

    	else

    		return getFeatureOceanicParameterRange(trajectoryInformation, criteriaName);

    }

    /**
     * Return a ParameterRangeVO for a criteria value
     *
     * @return ParameterRangeVO min and max Values
     */
    private ParameterRangeVO getFeatureOceanicParameterRange(TrajectoryInformation trajectoryInformation, String criteriaName) {

    	// An absent variable gives a NaN range without reading any data.
    	if (!isParameterInFileVariables(criteriaName)) {
    		return new ParameterRangeVO(NUMERIC_FILL_VALUE,NUMERIC_FILL_VALUE);
    	}

        Object tempValue = null;
    	Object minValue = null;
    	Object maxValue = null;

    	minValue       = Double.POSITIVE_INFINITY;
    	maxValue       = Double.NEGATIVE_INFINITY;

    	int depth = trajectoryInformation.getDepthIndex();
    	boolean isMinValueFound = false;
    	boolean isMaxValueFound = false;

    	// The range is inclusive at both ends and stays at one depth index.
    	for (int measureIndex = trajectoryInformation.getFirstTimeIndex(); measureIndex <= trajectoryInformation.getLastTimeIndex(); measureIndex ++) {

			try {
            	tempValue = get2DArrayValueFromNetCDFArray(criteriaName,measureIndex,depth);
			} catch (IllegalArgumentException e) {
				// if not found put NaN in the temp Value
    			if (logger.isWarnEnabled()) logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
    			tempValue = Double.NaN;
			} catch (Exception e) {
				// if an exception occurs, wrap it into a StorageUnitSessionException
				throw new StorageUnitSessionException(
						MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
						e);
			}

			// Test min
		    if (Comparator.isMin(tempValue, minValue)) {
		    	minValue = tempValue;
		    	isMinValueFound = true;
		    }

    		// Test max
		    if (Comparator.isMax(tempValue, maxValue)) {
		    	maxValue = tempValue;
		    	isMaxValueFound = true;
		    }

    	}

		// When no value passes the Comparator tests, the bounds are NaN rather than the infinite
		// seeds.
		if (!isMinValueFound) {
			minValue = Double.NaN;
		}
		if (!isMaxValueFound) {
			maxValue = Double.NaN;
		}
    	if (logger.isDebugEnabled()) logger.debug(criteriaName + " | min value : " + minValue + " max value : " + maxValue);
		// Calculation of min max value on variable criteria
		return new ParameterRangeVO(minValue, maxValue);
    }

    /**
     * Return a ParameterRangeVO for a criteria value
     *
     * @return ParameterRangeVO min and max Values
     */
    private ParameterRangeVO getFeatureTimeParameterRange(TrajectoryInformation trajectoryInformation) {

        // The minimum starts at the far-future fill instant, which is also used below when TIME is
        // not found, and the maximum at the far past, so the first date read replaces both. A NaN TIME
        // converts to the 1950 origin through convertDaysToDate.
        DateTime tempTimeValue = null;
    	DateTime minTimeValue = null;
    	DateTime maxTimeValue = null;

    	// fill value date
    	minTimeValue       = new DateTime(253370764800000L);
    	maxTimeValue       = new DateTime(-377705116800000L);

		int depth = trajectoryInformation.getDepthIndex();
    	for (int measureIndex = trajectoryInformation.getFirstTimeIndex(); measureIndex <= trajectoryInformation.getLastTimeIndex(); measureIndex ++) {

			try {
				tempTimeValue = getTrajectoryDate(measureIndex, depth);
			} catch (IllegalArgumentException e) {
				// if not found use the fill value date
    			if (logger.isWarnEnabled()) logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", "TIME"));
    			tempTimeValue = new DateTime(253370764800000L);
			} catch (Exception e) {
				// if an exception occurs, wrap it into a StorageUnitSessionException
				throw new StorageUnitSessionException(
						MessagesBU.getString("StorageUnitSession.variableWriteError","TIME"),
						e);
			}

			// Test min
		    if (Comparator.isMinDate(tempTimeValue, minTimeValue)) {
		    	minTimeValue = tempTimeValue;
		    }
    		// Test max
		    if (Comparator.isMaxDate(tempTimeValue, maxTimeValue)) {
		    	maxTimeValue = tempTimeValue;
		    }

    	}

    	if (logger.isDebugEnabled()) logger.debug("TIME | min value : " + minTimeValue + " max value : " + maxTimeValue);
		// Calculation of min max value on variable criteria
		return new ParameterRangeVO(minTimeValue, maxTimeValue);
    }

    /**
     * Return a DateTime from a TimeIndex in Trajectory file
     *
     * @return DateTime for a TimeIndex value
     */
    public DateTime getTrajectoryDate(int timeIndex, int depthIndex) {

    	Double daysSinceStart = (Double)get2DArrayValueFromNetCDFArray(TIME_VARIABLE_STRING, timeIndex, depthIndex);
		return convertDaysToDate(daysSinceStart);
    }

    /**
     * Return a DateTime from the "Time" variable of the netcdf file
     *
     * @return DateTime
     */
    public DateTime getFeatureDate(int featureNumber) {

    	Double daysSinceStart = (Double)getFeatureValueFromNetCDFArray(TIME_VARIABLE_STRING, featureNumber);
		//and convert to date
    	return convertDaysToDate(daysSinceStart);
    }

    /**
     * Return a DateTime from the "Time" variable of the netcdf file
     *
     * @return DateTime
     */
    public DateTime getStationDate(int index) {

    	Double daysSinceStart = (Double)getFeatureValueFromNetCDFArray(TIME_VARIABLE_STRING, index);
    	// A fill TIME comes back as NaN, and returning null keeps it from being converted to the
    	// 1950 origin.
    	if (daysSinceStart.isNaN()) {
    		return null;
    	}
		//and convert to date
    	return convertDaysToDate(daysSinceStart);
    	
    }
    public Double getStationTimeStamp(int index) {

    	Double daysSinceStart = (Double)getFeatureValueFromNetCDFArray(TIME_VARIABLE_STRING, index);
    	// NaN is returned unchanged as the missing marker, since Double.equals matches NaN with
    	// NaN. Otherwise the result is epoch milliseconds; for example, 1.0 day gives
    	// CALENDAR_OFFSET + 86400000.
    	if (daysSinceStart.equals(NUMERIC_FILL_VALUE)) {
    		return daysSinceStart;
    	}
		//and convert to date
    	return new Double(convertDaysToDate(daysSinceStart).getMillis());
    	
    }

    /**
     * Return the min and max dates from the "Time" variable of the netcdf file
     *
     * @return min and max DateTime
     */
    public HashMap<String, DateTime> getMinMaxDates(int featureNumber) {

    	// get values
    	HashMap<String, Object> minMax = getMinMaxValuesFromNetCDF(TIME_VARIABLE_STRING, featureNumber);

    	// create hashmap to store values
    	HashMap<String, DateTime> minMaxDate = new HashMap<String, DateTime>();

    	Double min = (Double) minMax.get("min");
    	Double max = (Double) minMax.get("max");

		// A missing bound maps to null rather than to the 1950 origin.
		minMaxDate.put("min", min.isNaN() ? null : convertDaysToDate(min));
		minMaxDate.put("max", max.isNaN() ? null : convertDaysToDate(max));

		return minMaxDate;
    }

    /**
	 * Convert a delta in days with the criteria date to an absolute date
     *
     * @return a Java date
     */
    public DateTime convertDaysToDate(Double daysSinceStart) {
		//convert days to millis
		long milli = Math.round(daysSinceStart * DAYS_TO_MILLIS_FACTOR);
		// For example, 1.5 days gives Math.round(1.5 * 86400000) = 129600000 ms, which is
		// 1950-01-02 12:00 GMT. A NaN input rounds to 0 and yields the origin itself, so callers
		// test isNaN first; a null input fails on unboxing. The product is computed in double, so
		// large day counts do not overflow the int factor.
		return new DateTime(CALENDAR_OFFSET + milli);
    }

    /**
     * Return netcdf global attribute from netcdf file from its name
     * param attributeName name of attribute
     *
     * @return netcdf global attribute
     */
    @Override
    public Attribute readAttribute(String attributeName) {

		// try to read the attribute named 'attributeName'
		Attribute localAtt = ncFile.findGlobalAttribute(attributeName);

        // Lookup order is the exact global attribute name, then the name mapped by ncFileType.
        // ncFileType is still null while the type factory runs, so only the exact name is tried
        // then. Absence is reported by IllegalArgumentException.
        String name = null;
        // get variable name from opal or oceanotron name
        if ((localAtt == null) && (this.ncFileType != null)) {
	    	// try to find the name in the netcdf file
        	name = ncFileType.getNetCDFVariableName(attributeName);
	    	if (name != null) {
	    		localAtt = ncFile.findGlobalAttribute(name);
	    	}
        }
        if (localAtt == null) {
        	throw new IllegalArgumentException(MessagesBU.getString("NetCDFUtilities.attNotFound", attributeName));
        }

        return localAtt;
    }

    /**
     * Return netcdf variable from netcdf file from its name
     * param variableName name of variable
     *
     * @return netcdf variable
     */
    @Override
    public Variable readVariable(String variableName){

		// try to read the variable named 'variableName'
		Variable localVar = ncFile.findVariable(variableName);

        // Lookup order is the exact name, then the ncFileType mapping. Only when the mapping gives
        // null is the name passed through Transcoder with the records-metadata map. Absence always
        // ends in IllegalArgumentException, which many callers treat as "not in file".
        String name=null;
        // get variable name from opal or oceanotron name
        if ((localVar == null) && (this.ncFileType != null)) {
	    	// try to find the name in the netcdf file
        	name = ncFileType.getNetCDFVariableName(variableName);
	    	if (name != null) {
	    		localVar = ncFile.findVariable(name);
	    	} else {
	    		//if variable is not found translate variablename using metadata infos
	    		localVar = ncFile.findVariable(Transcoder.transcodeToVariable(variableName, _recordsMetadataMap));
	    	}
        }
        if (localVar == null) {
	    	if (logger.isDebugEnabled()) logger.debug
				("variable " + variableName + ") not found in " + this.ncFileName);
        	throw new IllegalArgumentException(MessagesBU.getString("NetCDFUtilities.varNotFound", variableName));
        }

        return localVar;
    }

    /**
     * Return the Oceanic name from a netcdf file from an oceanic standard name
     * @param standardName ocean standard name
     * @return Oceanic name from the netcdf file
     */
    public String getParameterNameFromStandardName(String standardName){

        // var de boucle
        String oceanicName = null;

        // The first variable in file order whose standard_name matches wins; the result is null
        // when none does.
        for	(Variable var : ncFile.getVariables()) {
            if (standardName.equals(getStandardName(var.getName()))) {
                oceanicName = var.getName();
                break;
            }
        }

    	if (logger.isDebugEnabled()) logger.debug
    		("Variables océaniques prises en compte : " + oceanicName);

        return oceanicName;
    }

    /**
     * Return a Map of oceanic names from the netcdf file indexed by oceanic standard name
     * @param standardNames ocean standard name
     * @return Map of oceanic names from the netcdf file
     */
    public Map<String,String> getParameterNamesMap(List<String> standardNames){

        // var de boucle
        Map<String, String> oceanicNamesMap = new LinkedHashMap<String, String>();

        // The result keeps the order of standardNames, and names with no matching variable are
        // left out.
        for (String standardName : standardNames) {
	        for	(Variable var : ncFile.getVariables()) {
	            if (standardName.equals(getStandardName(var.getName()))) {
	            	oceanicNamesMap.put(standardName, var.getName());
	                break;
	            }
	        }
        }
    	if (logger.isDebugEnabled()) logger.debug
    		("Variables océaniques prises en compte : " + oceanicNamesMap.values());
        return oceanicNamesMap;
    }

    /**
     * Return a list of oceanic names from the netcdf file including metadata
     * 
     * @param param names
     * @return list of oceanic names
     */
    public List<String> getVariableNamesList(List<String> paramNames) {

    	// var de boucle
        List<String> variableNames = new ArrayList<String>();
       	List<String> metadataList = null;

        // Each parameter name is followed directly by its metadata names, so overlapping
        // parameters can produce repeated entries.
        for (String paramName : paramNames) {
        	// get metadata
        	metadataList = getMetadataNamesList(paramName);
        	// add parameter name
            variableNames.add(paramName);
        	// add metadata names
           	variableNames.addAll(metadataList);
        }

    	if (logger.isDebugEnabled()) logger.debug
    		("Variables prises en compte : " + variableNames);
        return variableNames;
    }

    /**
     * Return a list of oceanic names of metadatas from the netcdf file
     * 
     * @param param name
     * @return list of oceanic names of metadata
     */
    public List<String> getMetadataNamesList(String variableName) {

    	// var de boucle
       	List<String> metadataList = new ArrayList<String>();

        // Matches by name prefix plus "_" and a numeric type. For a parameter TEMP, any numeric
        // variable whose name starts with TEMP_ is included.
        for	(Variable var : ncFile.getVariables()) {
            if (var.getName().startsWith(variableName+"_") && var.getDataType().isNumeric())
            	metadataList.add(var.getName());
        }

    	if (logger.isDebugEnabled()) logger.debug
    		("Métadonnées récupérées pour "+variableName + " : " + metadataList);
        return metadataList;
    }

    /**
     * Return short name value from NetCDF file for a given variable
     * @param variableName variable name
     * @return short name value
     */
    @Override
    public String getName(String variableName) {

    	// Returns STRING_FILL_VALUE (" ") when the variable is not found.
    	String name = STRING_FILL_VALUE;
    	Variable var=null;

    	// find variable
    	try {
    		// get netcdf variable
    		var = readVariable(variableName);
    	} catch (IllegalArgumentException e ) {
    		return name;
    	}

        name = var.getName();
        return name;
    }

    /**
     * Return short name value from NetCDF file for a given variable
     * @param variableName variable name
     * @return short name value
     */
    public String getShortName(String variableName) {
    	return getName(variableName);
    }

    /**
     * Return standard name / physical quantity value from NetCDF file for a given variable
     * @param variableName variable name
     * @return standard name / physical quantity value
     */
    @Override
    public String getStandardName(String variableName) {
    	// A missing variable or a missing standard_name attribute gives STRING_FILL_VALUE (" ").
    	String standardName = STRING_FILL_VALUE;
    	Variable var = null;

    	// find variable
    	try {
    		// get netcdf variable
    		var = readVariable(variableName);
    	} catch (IllegalArgumentException e ) {
    		return standardName;
    	}
    	try {
    		// get Attribute "STANDARD_NAME_VARIABLE_STRING"
    		standardName = var.findAttribute(STANDARD_NAME_VARIABLE_STRING).getStringValue();
    	} catch (Exception e) {
    		// no standardName for this variable
		}

        return standardName;
    }

    /**
     * Return long name /description value from NetCDF file for a given variable
     * @param variableName variable name
     * @return long name /description value
     */
    @Override
    public String getLongName(String variableName) {
    	String longName = STRING_FILL_VALUE;

    	Variable var = null;

    	// find variable
    	try {
    		// get netcdf variable
    		var = readVariable(variableName);
    	} catch (IllegalArgumentException e ) {
    		return longName;
    	}

		List<Attribute> atts = var.getAttributes();

		for (Attribute attribute : atts) {
			if (attribute.getName().equals(LONG_NAME_VARIABLE_STRING)){
				longName = attribute.getStringValue();
                break;
			}
		}

        return longName;
    }

    /**
     * Return description value from NetCDF file for a given variable
     * @param variableName variable name
     * @return description value
     */
    @Override
    public String getDescription(String variableName) {

    	String description = STRING_FILL_VALUE;

    	Variable var=null;

    	// find variable
    	try {
    		// get netcdf variable
    		var = readVariable(variableName);
    	} catch (IllegalArgumentException e ) {
    		return description;
    	}

    	List<Attribute> atts = var.getAttributes();

		for (Attribute attribute : atts) {
			if (attribute.getName().equals(DESCRIPTION_VARIABLE_STRING)){
				description = attribute.getStringValue();
                break;
			}
		}
		return description;
    }

    /**
     * Return unit of measure value from NetCDF file for a given variable
     * @param variableName variable name
     * @return unit of measure value
     */
    @Override
    public String getUnitOfMeasure(String variableName){

    	// Any failure while finding the variable, not only its absence, gives " ".
    	String unit = STRING_FILL_VALUE;

        Variable var=null;

    	try {
    		// get netcdf variable
    		var = readVariable(variableName);
    	} catch (Exception e) {
    		return unit;
    	}
    	List<Attribute> atts = var.getAttributes();

		for (Attribute attribute : atts) {
			if (attribute.getName().equals(UNIT_VARIABLE_STRING)){
				unit = attribute.getStringValue();
                break;
			}
		}
        return unit;
    }

    /**
     * Return fillValue for a given variable
     * @param variableName variable name
     * @return fill value
     */
    public Object getFillValue(String variableName) {

		// Lookup order is the variable's own _FillValue, then a global _FillValue, then the
		// library default for the variable's type. Numeric attributes go through toString, so a
		// float fill of 9.96921E36f gives the Double 9.96921E36, matching how getValueIn2DArray
		// converts float data.
		Object fillValue = null;
	
		// find variable
		Variable var = readVariable(variableName);
		// get Attributes
		List<Attribute> atts = var.getAttributes();

		for (Attribute attribute : atts) {
			if (attribute.getName().equals(FILL_VALUE_VARIABLE_STRING)){
				fillValue = (attribute.isString() ?
					attribute.getStringValue() :
						Double.valueOf(attribute.getNumericValue().toString()) );
                break;
			}
		}
		
		// Attribute not found for this variable
		// get Attribute at file
		
		if ((fillValue == null) && isParameterInFileAttributes(FILL_VALUE_VARIABLE_STRING)) {
			Attribute attribute = readAttribute(FILL_VALUE_VARIABLE_STRING);
			fillValue = (attribute.isString() ?
					attribute.getStringValue() :
						Double.valueOf(attribute.getNumericValue().toString()) );
		}
	
		// The default is chosen from the DataType name, and any type not listed falls back to NaN.
		if (fillValue == null) {
			// set default fillValue to NetCDF Lib default
			if (var.getDataType().isString())
				fillValue = FILE_STRING_FILL_VALUE;
			else if ("double".equals(var.getDataType().toString()))
				fillValue = FILE_DOUBLE_FILL_VALUE;
			else if ("float".equals(var.getDataType().toString()))
				fillValue = FILE_FLOAT_FILL_VALUE;
			else if ("int".equals(var.getDataType().toString()))
				fillValue = (double) FILE_INT_FILL_VALUE;
			else if ("byte".equals(var.getDataType().toString()))
				fillValue = (double) FILE_BYTE_FILL_VALUE;
			else 
				fillValue = NUMERIC_FILL_VALUE;
		}

        return fillValue;
    }

    /**
     * Return fillValue for a given variable
     * @param variableName variable name
     * @return fill value
     */
    public Object isMissingValue(String variableName) {

		// Uses the same lookup as getFillValue: variable attribute, then global attribute, then
		// type default.
		Object fillValue = null;

		// find variable
		Variable var = readVariable(variableName);
		// get Attributes
		List<Attribute> atts = var.getAttributes();

		for (Attribute attribute : atts) {
			if (attribute.getName().equals(FILL_VALUE_VARIABLE_STRING)){
				fillValue = (attribute.isString() ?
					attribute.getStringValue() :
						Double.valueOf(attribute.getNumericValue().toString()) );
                break;
			}
		}
	
		// Attribute not found for this variable
		// get Attribute at file
	
		if ((fillValue == null) && isParameterInFileAttributes(FILL_VALUE_VARIABLE_STRING)) {
			Attribute attribute = readAttribute(FILL_VALUE_VARIABLE_STRING);
			fillValue = (attribute.isString() ?
					attribute.getStringValue() :
						Double.valueOf(attribute.getNumericValue().toString()) );
		}

		if (fillValue == null) {
			// set default fillValue to NetCDF Lib default
			if (var.getDataType().isString())
				fillValue = FILE_STRING_FILL_VALUE;
			else if ("double".equals(var.getDataType().toString()))
				fillValue = FILE_DOUBLE_FILL_VALUE;
			else if ("float".equals(var.getDataType().toString()))
				fillValue = FILE_FLOAT_FILL_VALUE;
			else if ("int".equals(var.getDataType().toString()))
				fillValue = FILE_INT_FILL_VALUE;
			else if ("byte".equals(var.getDataType().toString()))
				fillValue = FILE_BYTE_FILL_VALUE;
			else 
				fillValue = NUMERIC_FILL_VALUE;
		}

        return fillValue;
    }

    /**
     * Return the OCEANOTRON format of a NetCDF OC file
     * @return OCEANOTRON format of the NetCDF file
     */
    private String getNetCDFFileFormat() throws Exception {

        // data_type must exist as a global attribute, either directly or under a mapped name;
        // otherwise readAttribute throws and the constructor fails with NetcdfFileException.
        String fileFormat = readAttribute("data_type").getStringValue();
        // When time-series data is expected, any other data_type fails construction. Otherwise
        // profile and time-series types map to PROFILE and POINTSERIES. An unknown type returns
        // null, which makes getNumberOfFeatures and getNumberOfStations return 0.
        if ("OceanSITES time-series data".equals(expectedNcFileFormat)) {
        	// expected a pointSeries format (ie TIME dimension for profiles)
        	if (fileFormat.equals("OceanSITES time-series data")) {
            	return POINTSERIES;
        	} else {
        	// found another format, throw exception
            	throw new Exception("file format is " + fileFormat + " but expected " + "OceanSITES time-series data");
        	}
        } else if (fileFormat.equals("OceanSITES profile data") || fileFormat.equals("OceanSITES vertical profile")) {
        	// found a profile format
        	return PROFILE;
        } else if (fileFormat.equals("OceanSITES time-series data")) {
        	// found a pointSeries format
        	return POINTSERIES;
        } else {
        	// unknown format
        	return null;
        }
    }

	/**
	 * Splits each DEPTH level into trajectories of consecutive TIME indices, keyed 0, 1, 2... in
	 * the order found; the LinkedHashMap keeps that order. deltaTimeRef and distanceOrthoRef must
	 * parse as int. At least one TIME entry is required, since each level's first
	 * TrajectoryInformation is only created at timeIndex 0.
	 */
	public Map<Integer, TrajectoryInformation> getTrajectoriesInformation(String deltaTimeRef, String distanceOrthoRef) {

    	int numberOfTrajectories = 0;
    	int numberOfDepth = 0;
    	int numberOfTime = 0;
    	int currentTimeIndex = 0;
    	Map<Integer, TrajectoryInformation> trajectoriesInformationMap = new LinkedHashMap<Integer, TrajectoryInformation>();

    	try {
    		// read the TIME dimension
    		numberOfTime = ncFile.findDimension(DIMENSION_TIME).getLength();
    	} catch (Exception e) {
    		throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError", DIMENSION_TIME), e);
    	}
    	try {
    		// read the DEPTH dimension
    		numberOfDepth = ncFile.findDimension(DIMENSION_DEPTH).getLength();
    	} catch (Exception e) {
    		throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError",DIMENSION_DEPTH), e);
    	}
    	if (logger.isDebugEnabled()) logger.debug("numberOfTime = " + numberOfTime);
    	if (logger.isDebugEnabled()) logger.debug("numberOfDepth = " + numberOfDepth);

    	// Initialize value of last position data
    	double lastTime = 0;
		double lastLat  = 0;
		double lastLon  = 0;
    	double currentTime = 0;
		double currentLat  = 0;
		double currentLon  = 0;
		TrajectoryInformation trajectoryInformation = null;

    	for (int depthIndex = 0; depthIndex < numberOfDepth; depthIndex++) {
    		
    		for (int timeIndex = 0; timeIndex < numberOfTime; timeIndex++) {
    			currentTimeIndex = timeIndex;
    			
    			// Every depth level's first trajectory starts at TIME index 0, even when the first
    			// accepted point comes later.
    			if (timeIndex == 0) {
    				// First line of profil data
    				// Position start of profil
    				trajectoryInformation = new TrajectoryInformation(timeIndex, 0, depthIndex);
    			}
    			
    			if (logger.isDebugEnabled()) logger.debug("depthIndex = " + depthIndex + " ; currentTimeIndex = " + currentTimeIndex);
    			
    			// On verifie la qualite des donnees de position
    			if (logger.isDebugEnabled()) logger.debug("Position quality value = " + get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING,currentTimeIndex,depthIndex).toString());
    			if (logger.isDebugEnabled()) logger.debug("Time quality value = " + get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING,currentTimeIndex,depthIndex).toString());
    			if (logger.isDebugEnabled()) logger.debug("Test Position : " + (Double.parseDouble(get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING,currentTimeIndex,depthIndex).toString()) == 1));
    			if (logger.isDebugEnabled()) logger.debug("Test Temps : " + (Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING,currentTimeIndex,depthIndex).toString()) == 1));
    			// Only a flag value of exactly 1 counts here; this test does not use acceptedQC.
    			if (Double.parseDouble(get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING,currentTimeIndex,depthIndex).toString()) == 1
    					&&
    					Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING,currentTimeIndex,depthIndex).toString()) == 1) {

    				if (logger.isDebugEnabled()) logger.debug("La position est OK");

    				// La position est OK
    				// On charge les premieres valeurs de reference
    				lastTime = Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				lastLat  = Double.parseDouble(get2DArrayValueFromNetCDFArray(LAT_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				lastLon  = Double.parseDouble(get2DArrayValueFromNetCDFArray(LON_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				break;
    			}
    			
    		}
    		
    		for (int timeIndex = currentTimeIndex; timeIndex < numberOfTime; timeIndex++) {
	    		
    			// On verifie la qualite des donnees de position
    			if (	Double.parseDouble(get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING,timeIndex,depthIndex).toString()) == 1
    					&&
    					Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING,timeIndex,depthIndex).toString()) == 1) {

    				// La position est OK
    				// On charge les valeurs de la mesure courante
    				currentTime = Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				currentLat  = Double.parseDouble(get2DArrayValueFromNetCDFArray(LAT_VARIABLE_STRING,timeIndex,depthIndex).toString());
    				currentLon  = Double.parseDouble(get2DArrayValueFromNetCDFArray(LON_VARIABLE_STRING,timeIndex,depthIndex).toString());

					if (logger.isDebugEnabled()) logger.debug("lastLon : " + lastLon + ", lastLat : " + lastLat + ", currentLon : " + currentLon + ", currentLon : " + currentLon + ", lastTime : " + lastTime + ", currentTime : " + currentTime + ", deltaTimeRef : " + deltaTimeRef + ", distanceOrthoRef : " + distanceOrthoRef);

    				// On regarde si la courant d'un nouveau profil
    				if (isNewTrajectory(lastLon, lastLat, currentLon, currentLat, lastTime, currentTime, Integer.parseInt(deltaTimeRef), Integer.parseInt(distanceOrthoRef))) {
    					
    					// currentTimeIndex still holds the previous loop index here, because it is
    					// updated at the end of each pass. A break found at timeIndex 7 therefore
    					// closes the old trajectory at 6 and opens the new one at 7.
    					trajectoryInformation.setLastTimeIndex(currentTimeIndex);
    					trajectoriesInformationMap.put(numberOfTrajectories, trajectoryInformation);
    					numberOfTrajectories ++;

    					// Position new profil
    					trajectoryInformation = new TrajectoryInformation(timeIndex, 0, depthIndex);
    					
    				}

    				// On sauve les informations de la mesure en cours en variable precedente
    				lastTime = currentTime;
    				lastLat = currentLat;
    				lastLon = currentLon;
    			}
    			
	    		// After the loop this holds the last TIME index, which ends the final trajectory
	    		// of the level.
	    		currentTimeIndex = timeIndex;
	    	}

    		// position end of trajectory
    		trajectoryInformation.setLastTimeIndex(currentTimeIndex);
    		// Closes the trajectory still open for this level. Keys keep counting across levels,
    		// so level 1's first trajectory directly follows level 0's last.
    		trajectoriesInformationMap.put(numberOfTrajectories, trajectoryInformation);
    		numberOfTrajectories++;
    	}    	
    	if (logger.isDebugEnabled()) logger.debug("numberOfTrajectories = " + numberOfTrajectories);
    	return trajectoriesInformationMap;
    }
    
    /**
     * Returns true when the position jump or the time gap between two consecutive accepted
     * measurements passes its threshold. With deltaTimeRef = 0, a point compared with itself (gap
     * 0) already counts as a break.
     */
    public boolean isNewTrajectory(double lastLon, double lastLat, double currentLon, double currentLat, double lastTime, double currentTime, int deltaTimeRef, int distanceOrthoRef) {
    	
    	boolean isNewTrajectory = false;
    	double distanceOrtho = 0;
    	double deltaTime = 0;

    	// Calcul de la distance orthodromique (en milles nautiques)
    	distanceOrtho = 60d * Math.toDegrees(Math.acos(Math.min(Math.cos(Math.toRadians(lastLat)) * Math.cos(Math.toRadians(currentLat)) * Math.cos(Math.toRadians(currentLon) - Math.toRadians(lastLon)) + Math.sin(Math.toRadians(lastLat)) * Math.sin(Math.toRadians(currentLat)), 1)));

    	// time difference from days to hours
    	deltaTime = (currentTime - lastTime) * 24d;
    	
    	// The distance uses the spherical law of cosines on the two positions. Math.min clamps
    	// rounding above 1, which would otherwise make Math.acos return NaN for identical points,
    	// and the result is 60 times that angle in degrees. TIME is read as days, so deltaTime is
    	// in hours: 0.5 day gives 12. The distance test is strict and the time test inclusive, so
    	// with deltaTimeRef = 12 a 12-hour gap starts a new trajectory.
    	if (distanceOrtho > distanceOrthoRef || deltaTime >= deltaTimeRef) {
    		isNewTrajectory = true;
    	}
    	return isNewTrajectory;
    }

    /**
     * Represents one trajectory as an inclusive range of TIME indices at one DEPTH index. Its
     * constructor is private, so instances come only from getTrajectoriesInformation.
     */
    public class TrajectoryInformation {
    	
    	private int firstTimeIndex = 0;
    	private int lastTimeIndex = 0;
    	private int depthIndex = 0;
    	
    	private TrajectoryInformation(int firstTimeIndex, int lastTimeIndex, int depthIndex) {
    		this.firstTimeIndex = firstTimeIndex;
    		this.lastTimeIndex = lastTimeIndex;
    		this.depthIndex = depthIndex;
    	}

    	public int getFirstTimeIndex() {
			return firstTimeIndex;
		}
		public void setFirstTimeIndex(int firstTimeIndex) {
			this.firstTimeIndex = firstTimeIndex;
		}
		public int getLastTimeIndex() {
			return lastTimeIndex;
		}
		public void setLastTimeIndex(int lastTimeIndex) {
			this.lastTimeIndex = lastTimeIndex;
		}
		public int getDepthIndex() {
			return depthIndex;
		}
		public void setDepthIndex(int depthIndex) {
			this.depthIndex = depthIndex;
		}

    }

}
