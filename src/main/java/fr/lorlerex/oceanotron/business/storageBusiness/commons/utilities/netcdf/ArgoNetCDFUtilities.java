/*
 * Reads values and metadata from Argo profile and trajectory NetCDF files through the ucar NetCDF
 * library. Single cells of 1D, 2D and 3D variables become Java objects, with numeric fill values
 * replaced by NaN and string fill values by a single space. The constructor opens the file and
 * then builds a name map from this instance; readVariable and readAttribute try the requested name
 * first and the mapped name second, and every lookup and metadata getter goes through them.
 * Trajectory files have no trajectory dimension, so the measures of each platform are grouped by
 * walking those whose position and time QC are "1", cutting wherever isNewTrajectory finds too
 * large a distance or time gap. Times stored as days since 1950-01-01 UTC become Joda DateTime
 * values, and the open file is released by close, which finalize also calls.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class ArgoNetCDFUtilities implements NetCDFUtilities
{
    private static Log logger = LogFactory.getLog(ArgoNetCDFUtilities.class);

    /**
     * Opened in the constructor and held by this instance until close.
     */
    private final NetcdfFile ncFile;
    /**
     * Holds only the last path element and is used in log messages.
     */
    private final String ncFileName;
    /**
     * Name map used as the second lookup in readVariable and readAttribute; it is set only after
     * ncFile is open.
     */
    private final NetCDFFileTypeVariablesMap ncFileType;

    /**
     * Compared with the trimmed data_type text to choose between profile and trajectory handling.
     */
    private static final String ARGO_PROFILE_STRING = "Argo profile";
    private static final String ARGO_TRAJECTORY_STRING = "Argo trajectory";

    /**
     * The profile, level, measure and platform names are dimensions read with findDimension; the
     * time, position and QC names that follow are variables read per measure and platform.
     */
    private static final String PROFILE_VARIABLE_STRING = "N_PROF";
    private static final String LEVEL_VARIABLE_STRING = "N_LEVELS";
    private static final String NUMBER_OF_MEASURES_VARIABLE_STRING = "N_MEASUREMENT";
    private static final String NUMBER_OF_PLATFORMS_VARIABLE_STRING = "N_PLATFORM";
    private static final String TIME_VARIABLE_STRING = "JULD";
    private static final String TIME_QC_VARIABLE_STRING = "JULD_QC";
    private static final String LAT_VARIABLE_STRING = "LATITUDE";
    private static final String LON_VARIABLE_STRING = "LONGITUDE";
    private static final String POSITION_QC_VARIABLE_STRING = "POSITION_QC";
    private static final String FILL_VALUE_VARIABLE_STRING = "_FillValue";
    private static final String LONG_NAME_VARIABLE_STRING = "long_name";
    /**
     * Holds the same attribute name as LONG_NAME_VARIABLE_STRING, so getDescription and
     * getLongName return the same text.
     */
    private static final String DESCRIPTION_VARIABLE_STRING = "long_name";
    private static final String UNIT_VARIABLE_STRING = "units";
    /**
     * Returned for string fill cells, and as the default when a variable or its attribute is
     * absent in the metadata getters.
     */
    private static final String STRING_FILL_VALUE = " ";
    /**
     * Replaces numeric fill values, and is the default fill when a variable that is not of String
     * type has no _FillValue attribute.
     */
    private static final Double NUMERIC_FILL_VALUE = Double.NaN;
    private static final String PROFILE_PARAMETERS_VARIABLE_STRING = "STATION_PARAMETERS";
    private static final String TRAJECTORY_PARAMETERS_VARIABLE_STRING = "TRAJECTORY_PARAMETERS";
    private static final String NUMBER_OF_PARAMETERS_VARIABLE_STRING = "N_PARAM";
    /**
     * Excluded from the oceanic parameter list of profile files only.
     */
    private static final String ARGO_DEEP_NAME = "PRES";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds per day, used to turn Argo day counts into
     * millisecond offsets.
     */
    private static final int DAYS_TO_MILLIS_FACTOR = 86400000;
    /**
     * Epoch milliseconds of 1950-01-01T00:00:00 GMT, the Argo time origin. It lies 7305 days
     * before 1970, so the value is -631,152,000,000.
     */
    private static final long CALENDAR_OFFSET;
    static
    {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Calendar months count from 0, so 0 is January.
        calendar.set(1950, 0, 1, 0, 0, 0);
        // set(year, month, day, hour, minute, second) leaves the millisecond field from the
        // creation time, so it is cleared to keep the offset exact.
        calendar.set(Calendar.MILLISECOND, 0);
        CALENDAR_OFFSET = calendar.getTimeInMillis();
    }


    /**
     * Throws IOException for a null path or when the file cannot be opened; on success the name
     * map and the file name are also set.
     */
    public ArgoNetCDFUtilities(String location) throws IOException
    {
        // ouverture du fichier NetCDF
        logger.debug("Ouverture du fichier NetCDF : " + location);

        // A null path is rejected before NetcdfFile.open is reached.
        if (location == null)
        {
            throw new IOException();
        }
        ncFile = NetcdfFile.open(location);
        
        // Comes after ncFile is assigned because the factory is given this instance; ncFileType is
        // still null during that call.
        ncFileType = NetCDFFileTypeFactory.getNCFileFromNetCDFFile(this);
        
        File f = new File(location);
        // Keeps the file name without its directories.
        ncFileName = f.getName();
    }

    /**
     * Closes the file on garbage collection, then runs the superclass finalizer.
     */
    @Override
    public void finalize() throws Throwable
    {
        this.close();
        super.finalize();
    }

    public void close()
    {
        // An IOException from closing is logged and swallowed, so close never throws it and
        // callers cannot detect the failure.
        try
        {
            ncFile.close();
        }
        catch (IOException e)
        {
            if (logger.isErrorEnabled())
            {
                logger.error(MessagesBU.getString("NetCDFUtilities.errorClosingFile", ncFileName));
            }
        }
    }

    @Override
    public NetCDFFileTypeVariablesMap getNetCDFFileTypeVariablesMap()
    {
        return ncFileType;
    }

    @Override
    public String getNetCDFFileName()
    {
        return ncFileName;
    }
    
    @Override
    public NetcdfFile getNetCDFFile()
    {
        return ncFile;
    }
   

    
    
    /**
     *
     * @param param for "Argo trajectory" files : the reference time delta and the reference orthodromic distance
     * @return the total number of features (= measure) in the file depending on the format :
     * <ul>
     * <li>"Argo profile" : number of profiles</li>
     * <li>"Argo trajectory" : number of trajectories</li>
     * </ul>
     */
    @Override
    public int getNumberOfFeatures(String... param)
    {
        String fileFormat = null;
        
        try
        {
            // Looks up the global attribute data_type under its own name and then its mapped name;
            // readAttribute throws IllegalArgumentException when both are absent, which selects
            // the DATA_TYPE variable instead.
            fileFormat = readAttribute("data_type").getStringValue();
        }
        catch (IllegalArgumentException e)
        {
            // Cas des fichiers avec le nom de variables en MAJUSCULES
            fileFormat = new String((char[])getSingleValueFromNetCDF("DATA_TYPE")); 
        }
        
        
        // Trimming lets padded text such as "Argo profile    " match.
        if (fileFormat.trim().equals(ARGO_PROFILE_STRING))
        {
            // Each profile along N_PROF is one feature.
            return ncFile.findDimension(PROFILE_VARIABLE_STRING).getLength();
        }
        else if (fileFormat.trim().equals(ARGO_TRAJECTORY_STRING))
        {
            // param[0] is the time gap in hours and param[1] the distance in nautical miles, the
            // units isNewTrajectory compares them in. Fewer than two entries throw
            // ArrayIndexOutOfBoundsException, and non-integer text throws NumberFormatException.
            int deltaTimeRef = Integer.parseInt(param[0]);
            int distanceOrthoRef = Integer.parseInt(param[1]);
                
            return getNumberOfTrajectory(deltaTimeRef, distanceOrthoRef);
        }
        // Any other data_type counts as no features.
        return 0;
    }
    
    @Override
    public int getNumberOfParams()
    {
        // Length of N_PARAM, which is the number of parameter columns in STATION_PARAMETERS and
        // TRAJECTORY_PARAMETERS.
        return ncFile.findDimension(NUMBER_OF_PARAMETERS_VARIABLE_STRING).getLength();
    }

    /**
     * Counts trajectories summed over all platforms with the same walk and cut rule as
     * getTrajectoriesInformation, keeping only the count; each platform adds one plus its number
     * of cuts. For example, good measures at days 0, 0.5 and 2.0 with small moves and deltaTimeRef
     * 24 give gaps of 12 and 36 hours, so there is one cut and that platform adds 2.
     */
    private int getNumberOfTrajectory(int deltaTimeRef, int distanceOrthoRef)
    {
        int numberOfTrajectories = 0;
        int numberOfPlatforms = 0;
        int numberOfMeasures = 0;
        int currentMeasureIndex = 0;

        try
        {
            // findDimension gives null for an absent dimension, so getLength throws and the
            // failure is wrapped here with the dimension name.
            numberOfMeasures = ncFile.findDimension(NUMBER_OF_MEASURES_VARIABLE_STRING).getLength();
        }
        catch (Exception e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError",
                                                                      NUMBER_OF_MEASURES_VARIABLE_STRING), e);
        }

        try
        {
            numberOfPlatforms = ncFile.findDimension(NUMBER_OF_PLATFORMS_VARIABLE_STRING).getLength();
        }
        catch (Exception e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError",
                                                                      NUMBER_OF_PLATFORMS_VARIABLE_STRING), e);
        }



        // The last* values hold the previous good measure and are not reset between platforms.
        double lastTime = 0;
        double lastLat = 0;
        double lastLon = 0;
        double currentTime = 0;
        double currentLat = 0;
        double currentLon = 0;


        for (int platformIndex = 0; platformIndex < numberOfPlatforms; platformIndex++)
        {
            // Finds the first measure whose position and time QC are both "1" and seeds last* from
            // it. If none qualifies, currentMeasureIndex stops at the final measure and last* keep
            // the previous platform's values.
            for (int measureIndex = 0; measureIndex < numberOfMeasures; measureIndex++)
            {
                currentMeasureIndex = measureIndex;
                // The QC value is compared as trimmed text, so this relies on it coming back as a
                // string such as "1". The text " " returned for a fill value, or a Double such as
                // "1.0", does not qualify.
                if ("1".equals(get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING, currentMeasureIndex, platformIndex).toString().trim()) &&
                        "1".equals(get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING, currentMeasureIndex, platformIndex).toString().trim()))
                {
                    // Values go through toString because the lookups return Object; a fill comes
                    // back as NaN, whose text "NaN" parseDouble accepts.
                    lastTime = Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_VARIABLE_STRING, measureIndex, platformIndex).toString());
                    lastLat = Double.parseDouble(get2DArrayValueFromNetCDFArray(LAT_VARIABLE_STRING, measureIndex, platformIndex).toString());
                    lastLon = Double.parseDouble(get2DArrayValueFromNetCDFArray(LON_VARIABLE_STRING, measureIndex, platformIndex).toString());
                    break;
                }
            }
         
         // Starts at the seed, so the seed is compared with itself: distance 0 and gap 0, which
         // cuts only when deltaTimeRef is 0 or less.
         for (int measureIndex = currentMeasureIndex; measureIndex < numberOfMeasures; measureIndex++)
         {
            if ("1".equals(get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING, measureIndex, platformIndex).toString().trim()) &&
                "1".equals(get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING, measureIndex, platformIndex).toString().trim()))
            {
               currentTime = Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_VARIABLE_STRING, measureIndex, platformIndex).toString());
               currentLat = Double.parseDouble(get2DArrayValueFromNetCDFArray(LAT_VARIABLE_STRING, measureIndex, platformIndex).toString());
               currentLon = Double.parseDouble(get2DArrayValueFromNetCDFArray(LON_VARIABLE_STRING, measureIndex, platformIndex).toString());

               // Measures with bad QC are skipped without moving last*, so each gap is measured
               // between consecutive good measures.
               if (isNewTrajectory(lastLon, lastLat, currentLon, currentLat, lastTime, currentTime, deltaTimeRef, distanceOrthoRef))
               {
                  numberOfTrajectories++;
               }
               lastTime = currentTime;
               lastLat = currentLat;
               lastLon = currentLon;
            }
         }
         // Counts the trajectory still open when the platform's measures run out.
         numberOfTrajectories++;
      }
      return numberOfTrajectories;
   }

   /**
    * Determine if current feature is a new trajectory or the same trajectory
    * than last
    */
   public boolean isNewTrajectory(double lastLon, double lastLat, double currentLon, double currentLat,
         double lastTime, double currentTime, int deltaTimeRef, int distanceOrthoRef)
   {
      boolean isNewTrajectory = false;
      double distanceOrtho = 0;
      double deltaTime = 0;

      // Spherical law of cosines on the two positions, giving 60 times the central angle in
      // degrees (nautical miles). The argument is clamped at 1 because rounding can push it
      // just above 1 for identical points, and acos would then yield NaN. Identical points give
      // acos(1) = 0.
      distanceOrtho = 60 * Math.toDegrees(Math.acos(Math.min(Math.cos(Math.toRadians(lastLat))
                                                 * Math.cos(Math.toRadians(currentLat))
                                                 * Math.cos(Math.toRadians(currentLon)
                                                               - Math.toRadians(lastLon))
                                                 + Math.sin(Math.toRadians(lastLat))
                                                 * Math.sin(Math.toRadians(currentLat)), 1)))
         ;

      // time difference converted from days to hours
      deltaTime = (currentTime - lastTime) * 24;

      // Distance must strictly exceed its limit, while time only needs to reach it. With limits 24
      // and 60, times 10.0 and 11.0 days give 24 hours, which cuts; moving from (0,0) to (0,2)
      // gives acos(cos 2°) = 2°, about 120 nautical miles, which also cuts. A negative gap, where
      // time runs backwards, never cuts on time.
      if (distanceOrtho > distanceOrthoRef || deltaTime >= deltaTimeRef)
      {
         isNewTrajectory = true;
      }

      return isNewTrajectory;
   }
    
    @Override
    public int getNumberOfStations()
    {
        // Length of N_LEVELS.
        return ncFile.findDimension(LEVEL_VARIABLE_STRING).getLength();
    }

   


    
    /**
     *
     * @param variableName The Variable name to read.
     * @return Single Value of the desired Variable
     */
    @Override
    public Object getSingleValueFromNetCDF(String variableName)
    {
        // Sits outside the try, so an absent variable raises IllegalArgumentException unwrapped.
        Variable localVar = readVariable(variableName);
        Object val = null;

        try
        {
            // Reads the whole variable and flattens it to a primitive array of its type, so the
            // caller gets an array such as char[] rather than one element and must cast it.
            val = localVar.read().copyTo1DJavaArray();
        }
        catch (IOException e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError", variableName),
                                                  e);
        }
        return val;
    }

    /**
     * Returns the element at index along the first dimension, shaped by the variable's rank. A 3D
     * char variable gives one ";"-joined string, a 2D row gives a string if it holds chars or its
     * first element if numeric, and a 1D variable gives one element. Numeric fills become NaN,
     * char fills are kept as stored, and any other element type returns null.
     */
    public Object get1DArrayValueFromNetCDFArray(String variableName, int index)
    {
        // Outside the try, so an absent variable raises IllegalArgumentException unwrapped.
        Variable localVar = readVariable(variableName);

        // In ucar section syntax, "i:i" selects one index of the first dimension; the
        // rank-specific suffix is added below.
        String arraySection = index + ":" + index;

        int dimension = localVar.getDimensions().size();
        Object val = null;
        Object javaArray = null;
        Object fillValue = getFillValue(variableName);
        boolean isEqual = false;
        try
        {
            if (dimension == 3 )
            {
                String tmpString = "";
                arraySection = arraySection + ",:,:";
                // For each index of the second dimension, the string along the last dimension is
                // read, trimmed and followed by ";", so rows "PRES  " and "TEMP  " give
                // "PRES;TEMP;". Rows that are not char add nothing.
                for (int j=0; j < localVar.read(arraySection).getShape()[1];j++)
                {
                    String tmpArraySection = index+":"+index+","+j+",:,";
                    if (localVar.read(tmpArraySection).copyTo1DJavaArray() instanceof char[])
                    {
                        tmpString += String.valueOf((char[])localVar.read(tmpArraySection).copyTo1DJavaArray()).trim() + ";";
                    }
                }
                // Stored as char[] so the char handling below turns it back into a String and
                // compares it with the fill.
                javaArray = tmpString.toCharArray();
            }
            else if (dimension == 2)
            {
                arraySection = arraySection + ",:";
                // Reads the whole row of the first index; for a numeric row only element 0 is kept
                // below.
                javaArray = localVar.read(arraySection).copyTo1DJavaArray();
            }
            else 
            {
                javaArray = localVar.read(arraySection).copyTo1DJavaArray();
            }

            // The untrimmed text is compared with the fill's text, and only a value that is not
            // the fill is trimmed, so a fill comes back exactly as stored.
            if (javaArray instanceof char[])
            {
                val = String.valueOf((char[])javaArray);
                isEqual = val.toString().equals(fillValue.toString());
                //  si isEqual false => trim de val
                //              true => val(fillvalue) conservé tel quel
                if (!isEqual)
                {
                    val = ((String)val).trim();
                }
            }
            if (javaArray instanceof int[])
            {
                // Value and fill are compared by their printed text; for example, an int 99999 and
                // an Integer fill 99999 both print "99999" and match.
                val = localVar.read(arraySection).getInt(0);
                isEqual = val.toString().equals(fillValue.toString());
                //  true => remplace val(fillvalue) par NaN
                if (isEqual)
                {
                    // The result type changes from Integer to Double here, so callers must handle
                    // both.
                    val = ArgoNetCDFUtilities.NUMERIC_FILL_VALUE;
                }
            }
            if (javaArray instanceof float[])
            {
                // A float value stays a Float unless it matches the fill.
                val = localVar.read(arraySection).getFloat(0);
                isEqual = val.toString().equals(fillValue.toString());
                if (isEqual)
                {
                    val = ArgoNetCDFUtilities.NUMERIC_FILL_VALUE;
                }
            }
            if (javaArray instanceof double[])
            {
                val = localVar.read(arraySection).getDouble(0);
                isEqual = val.toString().equals(fillValue.toString());
                if (isEqual)
                {
                    val = ArgoNetCDFUtilities.NUMERIC_FILL_VALUE;
                }
            }
            if (javaArray instanceof long[])
            {
                val = localVar.read(arraySection).getLong(0);
                isEqual = val.toString().equals(fillValue.toString());
                if (isEqual)
                {
                    val = ArgoNetCDFUtilities.NUMERIC_FILL_VALUE;
                }
            }
        }
        catch (IOException e)
        {
            // IOException, InvalidRangeException and any other exception raised inside the try are
            // each wrapped in StorageUnitSessionException carrying the variable name.
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError", variableName),
                                                  e);
        }
        catch (InvalidRangeException e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.InvalidRangeException", variableName),
                                                  e);
        }
        catch (Exception e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.error", variableName),
                                                  e);
        }

        // null when the element type is none of char, int, float, double or long.
        return val;
    }

    /**
     * Returns the cell at lineIndex of the first dimension and columnIndex of the second; callers
     * here pass (measure, platform) or (profile, parameter). Ints and floats come back as Double,
     * chars as a trimmed String, numeric fills as NaN and char fills as a single space, while a 3D
     * char variable gives the trimmed string along its third dimension.
     */
    @Override
    public Object get2DArrayValueFromNetCDFArray(String variableName, int lineIndex, int columnIndex)
    {
        Variable localVar = readVariable(variableName);
        // "l:l,c:c" selects exactly one cell of the first two dimensions.
        String arraySection = lineIndex + ":" + lineIndex + "," + columnIndex + ":" + columnIndex;
        Object val = null;
        Object fillValue = getFillValue(variableName);
        boolean isEqual = false;
        int dimension = localVar.getDimensions().size();

        try
        {
            if (dimension == 3 )
            {
                String tmpString = "";
                
                    // ",:" adds the whole third dimension, which holds the characters of one
                    // string cell.
                    arraySection = arraySection + ",:";
                    if (localVar.read(arraySection).copyTo1DJavaArray() instanceof char[])
                    {
                        tmpString += String.valueOf((char[])localVar.read(arraySection).copyTo1DJavaArray()).trim();
                    }
                val = tmpString;
                // The trimmed text is compared with the fill text; a 3D variable that is not char
                // leaves the result as the empty string.
                isEqual = val.toString().equals(fillValue.toString());
                if (isEqual)
                {
                    val = STRING_FILL_VALUE;
                }
            }
            else if (dimension == 2 )
            {
                
                
                // The copy serves only to learn the element type; each branch then rereads the
                // section for the value.
                Object javaArray = localVar.read(arraySection).copyTo1DJavaArray();
                
                if (javaArray instanceof double[])
                {
                    val = localVar.read(arraySection).getDouble(0);
                    isEqual = val.toString().equals(fillValue.toString());
                    if (isEqual)
                    {
                        val = ArgoNetCDFUtilities.NUMERIC_FILL_VALUE;
                    }
                }
                else if (javaArray instanceof float[])
                {
                    // Going through text keeps the float's decimal form: 0.1f becomes 0.1, while a
                    // widening cast would give 0.10000000149011612.
                    val = Double.valueOf(String.valueOf(localVar.read(arraySection).getFloat(0)));
                    isEqual = val.toString().equals(fillValue.toString());
                    if (isEqual)
                    {
                        val = ArgoNetCDFUtilities.NUMERIC_FILL_VALUE;
                    }
                }
                else if (javaArray instanceof int[])
                {
                    // Ints are returned as Double; for example 5 becomes 5.0, and the fill
                    // comparison is numeric.
                    val = Double.valueOf(String.valueOf(localVar.read(arraySection).getInt(0))); 
                    // A String fill never matches an int here.
                    isEqual = fillValue instanceof Number && ((Double)val).doubleValue() == ((Number)fillValue).doubleValue();
                    if (isEqual)
                    {
                        val = ArgoNetCDFUtilities.NUMERIC_FILL_VALUE;
                    }
                }
                else if (javaArray instanceof char[])
                {
                    // Compared untrimmed as in the 1D lookup, but a fill is returned as
                    // STRING_FILL_VALUE; a QC cell "1" comes back as "1".
                    val = String.valueOf((char[])javaArray);
                    isEqual = val.equals(fillValue.toString());
                    if (!isEqual)
                    {
                        val = ((String)val).trim();
                    }
                    else
                    {
                        val = STRING_FILL_VALUE;
                    }
                }
                else
                {
                    // Thrown inside the try, so the Exception handler below rewraps it as
                    // StorageUnitSessionException.
                    throw new IllegalArgumentException(MessagesBU.getString("NetCDFUtilities.errorType",
                                                                            variableName,
                                                                            javaArray.getClass().toString()));
                }
            }
        }
        catch (IOException e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError", variableName),
                                                  e);
        }
        catch (InvalidRangeException e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.InvalidRangeException", variableName),
                                                  e);
        }
        catch (Exception e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.error", variableName),
                                                  e);
        }

        // null for rank 1 or any rank above 3.
        return val;
    }

    @Override
    public Object getFeatureValueFromNetCDFArray(String variableName, int index)
    {
        throw new UnsupportedOperationException("ArgoNetCDFUtilities.getFeatureValueFromNetCDFArray(String, int) Not implemented!");
    }

    /**
     * Check if all the values in the array are default values of the file.
     * If no profile is available default values are <br>
     * <ul>
     *  <li>NaN for numeric values</li>
     *  <li>" "(single space) for chars</li>
     * </ul>
     * if the profile contains values, the return value is false
     */
    @Override
    public boolean isOnlyDefaultValues(String variableName)
    {
        int variableSize = readVariable(variableName).getDimension(0).getLength();

        for (int i =0; i < variableSize ; i++)
        {
            Object value = getFeatureValueFromNetCDFArray(variableName, i);
            // Double.equals treats NaN as equal to NaN, unlike ==, so a NaN fill is recognised
            // here.
            if (!value.equals(ArgoNetCDFUtilities.NUMERIC_FILL_VALUE) &&
                    !value.equals(STRING_FILL_VALUE))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Global attributes are tried first; variables are searched only when no attribute of that
     * name exists.
     */
    @Override
    public boolean isParameterInFile(String parameterName)
    {
        //Fusion des deux méthodes;
        return isParameterInFileAttributes(parameterName) || isParameterInFileVariables(parameterName);
    }
    
    
    /**
     * Check if the variable is present in the file
     * @param parameterName
     * @return true of the variable if present in the file,
     *         false if not
     */
    @Override
    public boolean isParameterInFileVariables(String parameterName)
    {
        try
        {
            // readVariable throws IllegalArgumentException when neither the given nor the mapped
            // name exists, which is the false case; any other failure is wrapped in
            // StorageUnitSessionException.
            readVariable(parameterName);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            logger.debug("la variable "+parameterName+" n'est pas présente dans le fichier");
            return false;
        }
        catch (Exception e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError",
                                                      parameterName
                                                      ), e);
        }
    }
    
    /**
     * Check if the attribut is present in the file
     * @param parameterName
     * @return true of the attribut if present in the file,
     *         false if not
     */
    @Override
    public boolean isParameterInFileAttributes(String parameterName)
    {
        try
        {
            // Same scheme as for variables, applied to global attributes.
            readAttribute(parameterName);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            logger.debug("l'attribut "+parameterName+" n'est pas présent dans le fichier");
            return false;
        }
        catch (Exception e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError",
                                                      parameterName
                                                      ), e);
        }
    }
    
    @Override
    public Attribute readAttribute(String attributeName)
    {
        // Only global attributes are searched, never the attributes of variables.
        Attribute localAtt = ncFile.findGlobalAttribute(attributeName);

        if (localAtt == null)
        {
            // The map may have no entry, so a null mapped name skips the second lookup.
            String name = ncFileType.getNetCDFVariableName(attributeName);
            localAtt = name == null ? null : ncFile.findGlobalAttribute(name);
        }
        if (localAtt == null)
        {
            throw new IllegalArgumentException(MessagesBU.getString("NetCDFUtilities.attNotFound", attributeName));
        }

        return localAtt;
    }
    
    @Override
    public Variable readVariable(String variableName)
    {
        Variable localVar = ncFile.findVariable(variableName);

        if (localVar == null)
        {
            // Second try, using the name the file type maps the requested name to.
            localVar = ncFile.findVariable(ncFileType.getNetCDFVariableName(variableName));
        }
        if (localVar == null)
        {
            // The message carries the requested name, not the mapped one.
            throw new IllegalArgumentException(MessagesBU.getString("NetCDFUtilities.varNotFound", variableName));
        }

        return localVar;
    }


    /**
     * Return if the associated parameter is a oceanic parameter
     * or not.
     *
     * This info is contained in 2D CHAR array "STATION_PARAMETERS" for Argo Profile
     * and "TRAJECTORY_PARAMETERS" for Argo Trajectory
     *
     * @return "True" or "False"
     */
    public boolean isOceanicVariable(String variableName)
    {
        // The mapped name is used for the final match, since the parameter tables hold names as
        // written in the file.
        String netCDFVariableName = ncFileType.getNetCDFVariableName(variableName);

        String fileFormat = null;

        try
        {
            fileFormat = readAttribute("data_type").getStringValue();
        }
        catch (IllegalArgumentException e)
        {
            fileFormat = new String((char[])getSingleValueFromNetCDF("DATA_TYPE")); 
        }
        
        int lineIndexMax = 0;
        int columnIndexMax = 0;

        List<String> oceanicParametersNameList = new ArrayList<String>();
        String oceanicParam = "";

        // For profile files, scans STATION_PARAMETERS over N_PROF rows and N_PARAM columns,
        // keeping each distinct name once; fill cells come back as " " and are skipped.
        if (fileFormat.trim().equals(ARGO_PROFILE_STRING))
        {
            lineIndexMax = ncFile.findDimension(PROFILE_VARIABLE_STRING).getLength();
            columnIndexMax = ncFile.findDimension(NUMBER_OF_PARAMETERS_VARIABLE_STRING).getLength();

            for (int lineIndex = 0; lineIndex < lineIndexMax; lineIndex++)
            {
                for (int columnIndex = 0; columnIndex < columnIndexMax; columnIndex++)
                {
                    oceanicParam = get2DArrayValueFromNetCDFArray(PROFILE_PARAMETERS_VARIABLE_STRING, lineIndex, columnIndex).toString();
                    // PRES is left out in any letter case, so pressure never counts as oceanic in
                    // profile files.
                    if (!oceanicParam.equalsIgnoreCase(" ") &&
                        !oceanicParametersNameList.contains(oceanicParam) && 
                        !oceanicParam.equalsIgnoreCase(ARGO_DEEP_NAME))
                    {
                        oceanicParametersNameList.add(oceanicParam);
                    }
                }
            }
        }
        else if (fileFormat.trim().equals(ARGO_TRAJECTORY_STRING))
        {
            // For trajectory files, scans TRAJECTORY_PARAMETERS the same way over N_PLATFORM rows,
            // without excluding PRES.
            lineIndexMax = ncFile.findDimension(NUMBER_OF_PLATFORMS_VARIABLE_STRING).getLength();
            columnIndexMax = ncFile.findDimension(NUMBER_OF_PARAMETERS_VARIABLE_STRING).getLength();

            for (int lineIndex = 0; lineIndex < lineIndexMax; lineIndex++)
            {
                for (int columnIndex = 0; columnIndex < columnIndexMax; columnIndex++)
                {
                    oceanicParam = get2DArrayValueFromNetCDFArray(TRAJECTORY_PARAMETERS_VARIABLE_STRING, lineIndex, columnIndex).toString();
                    if (!oceanicParam.equalsIgnoreCase(" ") && !oceanicParametersNameList.contains(oceanicParam))
                    {
                        oceanicParametersNameList.add(oceanicParam);
                    }
                }
            }
        }
        else
        {
            // Other data_type values have no parameter table.
            return false;
        }
       
        // Exact, case-sensitive match; a null mapped name gives false because the list never holds
        // null.
        return oceanicParametersNameList.contains(netCDFVariableName);
    }

    /**
     * Get the fill value to check data
     */
    public Object getFillValue(String variableName)
    {
        // An absent variable raises the same IllegalArgumentException as readVariable.
        Variable var = readVariable(variableName);
        List<Attribute> atts = var.getAttributes();
        Object fillValue = null;

        // Only the first _FillValue attribute is used.
        for (Attribute a : atts)
        {
            if (a.getName().equals(FILL_VALUE_VARIABLE_STRING))
            {
                if (a.getDataType().toString().equals("String"))
                {
                    fillValue = String.valueOf(a.getValues()).substring(0, (int)a.getValues().getSize());
                }
                else
                {
                    // The Number keeps the attribute's own type, for example Float for a float
                    // attribute, which matters for the text comparisons in the lookups.
                    fillValue = a.getNumericValue();
                }

                break;
            }
        }
        // Without the attribute, the default follows the variable's data type: a single space for
        // String variables and NaN otherwise.
        if (fillValue == null)
        {
            if (var.getDataType().toString().equals("String"))
            {
                fillValue = STRING_FILL_VALUE;
            }
            else
            {
                fillValue = NUMERIC_FILL_VALUE;
            }
        }
        return fillValue;
    }

    @Override
    public String getName(String variableName)
    {
        // An absent variable gives " " with a warning instead of an exception.
        String name = STRING_FILL_VALUE;
        Variable var = null;
        try
        {
            var = readVariable(variableName);
        }
        catch (IllegalArgumentException e)
        {
            logger.warn(MessagesBU.getString("NetCDFUtilities.varNotFoundDefault", variableName, name));
            return name;
        }
        // This is the name as stored in the file, which can be the mapped name rather than the
        // requested one.
        name = var.getName();
        return name;
    }
    
    /**
     * Same result as getName.
     */
    public String getShortName(String variableName)
    {
        return getName(variableName);
    }

    /**
     * Also returns getName.
     */
    @Override
    public String getStandardName(String variableName)
    {
        return getName(variableName);
    }

    @Override
    public String getLongName(String variableName)
    {
        // Returns " " when the variable or its long_name attribute is absent; the first matching
        // attribute wins.
        String longName = STRING_FILL_VALUE;
        Variable var = null;
        try
        {
            var = readVariable(variableName);
        }
        catch (IllegalArgumentException e)
        {
            logger.warn(MessagesBU.getString("NetCDFUtilities.varNotFoundDefault", variableName, longName));
            return longName;
        }
        List<Attribute> atts = var.getAttributes();

        for (Attribute a : atts)
        {
            if (a.getName().equals(LONG_NAME_VARIABLE_STRING))
            {
                longName = a.getStringValue();
                break;
            }
        }
        return longName;
    }

    @Override
    public String getDescription(String variableName)
    {
        // Same scheme as getLongName, reading the attribute named by DESCRIPTION_VARIABLE_STRING.
        String description = STRING_FILL_VALUE;
        Variable var = null;
        try
        {
            var = readVariable(variableName);
        }
        catch (IllegalArgumentException e)
        {
            logger.warn(MessagesBU.getString("NetCDFUtilities.varNotFoundDefault", variableName, description));
            return description;
        }
        List<Attribute> atts = var.getAttributes();

        for (Attribute a : atts)
        {
            if (a.getName().equals(DESCRIPTION_VARIABLE_STRING))
            {
                description = a.getStringValue();
                break;
            }
        }
        return description;
    }

    @Override
    public String getUnitOfMeasure(String variableName)
    {
        // Returns " " when the variable or its units attribute is absent; the first matching
        // attribute wins.
        String unit = STRING_FILL_VALUE;
        Variable var = null;
        try
        {
            var = readVariable(variableName);
        }
        catch (IllegalArgumentException e)
        {
            logger.warn(MessagesBU.getString("NetCDFUtilities.varNotFoundDefault", variableName, unit));
            return unit;
        }
        List<Attribute> atts = var.getAttributes();

        for (Attribute a : atts)
        {
            if (a.getName().equals(UNIT_VARIABLE_STRING))
            {
                unit = a.getStringValue();
                break;
            }
        }
        return unit;
    }

    /**
     *
     * @param variableName
     * @param profileNumber the profile number
     * @return the profile date in the form of a {@link DateTime}
     */
    public DateTime getProfileDate(String variableName, int profileNumber)
    {
        // The value is a count of days since 1950-01-01 UTC. The cast needs the lookup to have
        // returned a Double, as it does for double data and numeric fills.
        Object daysSinceStart = get1DArrayValueFromNetCDFArray(variableName, profileNumber);
        // Multiplied as a double and then rounded, so fractional days keep their time: 1.5 days ×
        // 86,400,000 = 129,600,000 ms, which gives 1950-01-02T12:00 UTC. Math.round of a NaN fill
        // is 0, which gives the origin itself.
        long milli = Math.round(((Double)daysSinceStart).doubleValue()*DAYS_TO_MILLIS_FACTOR);
        // Joda sets the DateTime in the JVM default time zone; the instant is the same in any
        // zone.
        return new DateTime(ArgoNetCDFUtilities.CALENDAR_OFFSET+milli);
    }

    /**
     *
     * @param variableName
     * @param measureIndex
     * @param platformIndex
     * @return the measure date in the form of a {@link DateTime}
     */
    public DateTime getTrajectoryDate(String variableName, int measureIndex, int platformIndex)
    {
        // The arguments go to the lookup as (measure, platform). The same Double requirement and
        // NaN outcome apply as in getProfileDate.
        Object daysSinceStart = get2DArrayValueFromNetCDFArray(variableName, measureIndex, platformIndex);
        long milli = Math.round(((Double)daysSinceStart).doubleValue()*DAYS_TO_MILLIS_FACTOR);
        return new DateTime(ArgoNetCDFUtilities.CALENDAR_OFFSET+milli);
    }
    
    /**
     * Builds one TrajectoryInformation per trajectory, keyed by a running number from 0 across all
     * platforms, and LinkedHashMap keeps them in that order. It uses the same walk and cut rule as
     * the counting method and parses the thresholds at each comparison, so non-integer text throws
     * NumberFormatException at the first good measure.
     */
    public Map<Integer, TrajectoryInformation> getTrajectoriesInformation(String deltaTimeRef, String distanceOrthoRef)
    {
        int numberOfTrajectories = 0;
        int numberOfPlatforms = 0;
        int numberOfMeasures = 0;
        int currentMeasureIndex = 0;
        Map<Integer, TrajectoryInformation> trajectoriesInformationMap = new LinkedHashMap<Integer, TrajectoryInformation>();
        
        try
        {
            numberOfMeasures = ncFile.findDimension(NUMBER_OF_MEASURES_VARIABLE_STRING).getLength();
        }
        catch (Exception e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError",
                                                                      NUMBER_OF_MEASURES_VARIABLE_STRING), e);
        }

        try
        {
            numberOfPlatforms = ncFile.findDimension(NUMBER_OF_PLATFORMS_VARIABLE_STRING).getLength();
        }
        catch (Exception e)
        {
            throw new StorageUnitSessionException(MessagesBU.getString("NetCDFUtilities.dataReadError",
                                                                      NUMBER_OF_PLATFORMS_VARIABLE_STRING), e);
        }

        logger.debug("numberOfMeasures = " + numberOfMeasures);
        logger.debug("numberOfPlatforms = " + numberOfPlatforms);
        
        double lastTime = 0;
        double lastLat = 0;
        double lastLon = 0;
        double currentTime = 0;
        double currentLat = 0;
        double currentLon = 0;
        
        TrajectoryInformation trajectoryInformation = null;
        
        for (int platformIndex = 0; platformIndex < numberOfPlatforms; platformIndex++)
        {
            for (int measureIndex = 0; measureIndex < numberOfMeasures; measureIndex++)
            {
                currentMeasureIndex = measureIndex;
                logger.debug("platformIndex = " + platformIndex + " ; currentMeasureIndex = " + currentMeasureIndex);
                // Each platform starts its first record at measure 0, even when its first good
                // measure comes later.
                if (measureIndex == 0)
                {
                    trajectoryInformation = new TrajectoryInformation(measureIndex, 0, platformIndex);
                }
                if ("1".equals(get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING, currentMeasureIndex, platformIndex).toString().trim()) &&
                        "1".equals(get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING, currentMeasureIndex, platformIndex).toString().trim()))
                {
                    lastTime = Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_VARIABLE_STRING, measureIndex, platformIndex).toString());
                    lastLat = Double.parseDouble(get2DArrayValueFromNetCDFArray(LAT_VARIABLE_STRING, measureIndex, platformIndex).toString());
                    lastLon = Double.parseDouble(get2DArrayValueFromNetCDFArray(LON_VARIABLE_STRING, measureIndex, platformIndex).toString());
                    break;
                }
            }
         
            // currentMeasureIndex enters holding the seed index and is advanced at the end of each
            // pass, so inside a pass it holds the previous measure index.
            for (int measureIndex = currentMeasureIndex; measureIndex < numberOfMeasures; measureIndex++)
            {
                if ("1".equals(get2DArrayValueFromNetCDFArray(POSITION_QC_VARIABLE_STRING, measureIndex, platformIndex).toString().trim()) &&
                    "1".equals(get2DArrayValueFromNetCDFArray(TIME_QC_VARIABLE_STRING, measureIndex, platformIndex).toString().trim()))
                {
                    currentTime = Double.parseDouble(get2DArrayValueFromNetCDFArray(TIME_VARIABLE_STRING, measureIndex, platformIndex).toString());
                    currentLat = Double.parseDouble(get2DArrayValueFromNetCDFArray(LAT_VARIABLE_STRING, measureIndex, platformIndex).toString());
                    currentLon = Double.parseDouble(get2DArrayValueFromNetCDFArray(LON_VARIABLE_STRING, measureIndex, platformIndex).toString());

                    if (isNewTrajectory(lastLon, lastLat, currentLon, currentLat, lastTime, currentTime, Integer.parseInt(deltaTimeRef), Integer.parseInt(distanceOrthoRef)))
                    {
                        // The closing record ends at the measure before the cut, and the new one
                        // starts at the cutting measure. For example, ten good measures with a cut
                        // at 4 give measures 0 to 3 and 4 to 9.
                        trajectoryInformation.setLastMeasureNumber(currentMeasureIndex);
                        trajectoriesInformationMap.put(numberOfTrajectories, trajectoryInformation);

                        numberOfTrajectories++;
                        
                        trajectoryInformation = new TrajectoryInformation(measureIndex, 0, platformIndex);
                    }
                    lastTime = currentTime;
                    lastLat = currentLat;
                    lastLon = currentLon;
                }
                currentMeasureIndex = measureIndex;
            }
            
            // After the loop currentMeasureIndex is the platform's last measure, so the platform's
            // final record ends there.
            trajectoryInformation.setLastMeasureNumber(currentMeasureIndex);
            trajectoriesInformationMap.put(numberOfTrajectories, trajectoryInformation);
            
            numberOfTrajectories++;
        }
        
        logger.debug("numberOfTrajectories = " + numberOfTrajectories);

        return trajectoriesInformationMap;
    }
    
    /**
     * An inner class, so each instance belongs to an ArgoNetCDFUtilities, and its private
     * constructor lets only the enclosing class create it. It holds an inclusive measure range
     * along N_MEASUREMENT and a platform index along N_PLATFORM.
     */
    public class TrajectoryInformation
    {
        private int firstMeasureNumber = 0;
        private int lastMeasureNumber = 0;
        private int platformNumber = 0;

        /**
         * getTrajectoriesInformation passes 0 as lastFeatureNumber and sets the real end once the
         * trajectory closes.
         */
        private TrajectoryInformation(int firstFeatureNumber, int lastFeatureNumber, int platformNumber)
        {
            this.firstMeasureNumber = firstFeatureNumber;
            this.lastMeasureNumber = lastFeatureNumber;
            this.platformNumber = platformNumber;
        }

        public int getFirstMeasureNumber()
        {
            return this.firstMeasureNumber;
        }

        public void setFirstMeasureNumber(int firstMeasureNumber)
        {
            this.firstMeasureNumber = firstMeasureNumber;
        }

        public int getLastMeasureNumber()
        {
            return this.lastMeasureNumber;
        }

        public void setLastMeasureNumber(int lastMeasureNumber)
        {
            this.lastMeasureNumber = lastMeasureNumber;
        }

        public int getPlatformNumber()
        {
            return platformNumber;
        }

        public void setPlatformNumber(int platformNumber)
        {
            this.platformNumber = platformNumber;
        }
    }
}
