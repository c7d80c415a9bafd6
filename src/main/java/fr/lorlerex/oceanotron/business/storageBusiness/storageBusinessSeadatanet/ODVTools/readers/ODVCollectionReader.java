/*
 * Opens an ODV collection read-only through the native odv4javaapi library and caches what later
 * queries need: per-station latitude, longitude, day and time arrays, the collection's variables,
 * its platform types, and the dataset's longitude, latitude, time and depth ranges. The
 * constructor runs a fixed sequence: open the collection, read its metadata, sort its variables,
 * then read every station. Subclasses decide which dataset type is accepted, which reference
 * variable must exist, how each station's samples feed the ranges, and what coordinate record
 * metadata is added. getStationsIds later filters station indices against a query using only the
 * cached arrays.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers;

import de.selnerix.odv.ODV;
import de.selnerix.odv.ODVCollection;
import de.selnerix.odv.ODVCollectionInventory;
import de.selnerix.odv.ODVCompositeLabel;
import de.selnerix.odv.ODVDoubleData;
import de.selnerix.odv.ODVIntData;
import de.selnerix.odv.ODVShortData;
import de.selnerix.odv.ODVStation;
import de.selnerix.odv.ODVVariable;
import de.selnerix.odv.ODVVariablePtrList;
import de.selnerix.odv.QString;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.Tools;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.SeadatanetException;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.LonLatPositionConverter;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

public abstract class ODVCollectionReader
{

    private static Log logger = LogFactory.getLog(ODVCollectionReader.class);

    /**
     * Loads the native library once, when the class is initialised; both failures are logged and
     * rethrown, so the class cannot be used without the library.
     */
    static
    {
        try
        {
            if (logger.isDebugEnabled())
            {
                displayLibPath();
            }
            System.loadLibrary("odv4javaapi");
            logger.debug("library odv4javaapi loaded");
        } catch (SecurityException e)
        {
            logger.error("Not allowed to load dynamic library odv4javaapi.");
            throw e;
        } catch (UnsatisfiedLinkError e)
        {
            logger.error("Failed to load dynamic library odv4javaapi.");
            throw e;
        }
    }

    /**
     * Latitudes and longitudes of every station, indexed by station number, filled by
     * readCollectionMetadata.
     */
    private ODVDoubleData lats;
    private ODVDoubleData lons;

    public String getOdvCollecFile()
    {
        return odvCollecFile;
    }

    /**
     * Per-station day and time values from the inventory; Tools.dateTimeFromGregorian combines
     * them into a DateTime.
     */
    private ODVIntData gregorianDayData;

    private ODVShortData dayTimeData;

    private ODVCollectionInventory colInv;
    private ODVCollection collection;
    private ODVCollection.DataType datatype;

    private List<String> platforms;

    /**
     * Station count read from the collection; station numbers run from 0 to this value minus one
     * and are used as station ids.
     */
    private int _nbStations;

    /**
     * Dataset bounding box; all four stay null until the first station is seen, and longitudes are
     * stored after convertTo180.
     */
    private Double xMin;
    private Double xMax;
    private Double yMin;
    private Double yMax;

    private String odvCollecFile;

    private String disseminatedQcFlags;

    /**
     * Never filled in this class; it is only exposed through its getter.
     */
    private HashMap<String, ODVVariable> varPtrListMap;

    /**
     * Extended metadata variables keyed by their cleaned name from getVarName.
     */
    private HashMap<String, ODVVariable> extendedMetaVarListMap;

    /**
     * The steps must run in this order: openCollection sets collection and colInv, and every later
     * step reads them. readBasicVariablesNames sets zVar, which the depth-range updates called
     * from readStationsMetadataAndRanges write to. The abstract checks run during construction,
     * before any subclass fields are initialised.
     */
    public ODVCollectionReader(String odvCollecFile, String disseminatedQcFlags) throws SeadatanetException
    {
        this.odvCollecFile = odvCollecFile;
        this.platforms = new ArrayList<>();
        this.varPtrListMap = new HashMap<>();
        this.extendedMetaVarListMap = new HashMap<>();
        this.disseminatedQcFlags = disseminatedQcFlags;
        
        openCollection();
        
        readCollectionMetadata();
        
        readBasicVariablesNames();
        
        readStationsMetadataAndRanges();
    }

    /**
     * Only the CollReadOnly status counts as success; any other status throws, and in that case
     * colInv stays unset.
     */
    public void openCollection() throws StorageUnitSessionException
    {
        collection = new ODVCollection(new QString(odvCollecFile));
        ODV.Status status = collection.open(ODV.AccessMode.ReadOnly);
        if (status == ODV.Status.CollReadOnly)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("ODV Collection opened successfully in read only mode" + odvCollecFile);
            }
            colInv = collection.collectionInventory();
        } else
        {
            logger.error("ODV Collection could not be opened! " + odvCollecFile);
            throw new StorageUnitSessionException("ODV Collection could not be opened! " + odvCollecFile);
        }
    }

    protected abstract boolean checkDatasetType(FeatureType featureType);
    
    public void readCollectionMetadata() throws StorageUnitSessionException
    {
        // Reads the data type, rejects the collection when the subclass does not accept its
        // feature type, and then loads coordinates and dates for every station. An unknown data
        // type throws from getFeatureType before the subclass check runs.
        _nbStations = collection.stationCount();

        int datafieldInt[] = new int[1];
        int datatypeInt[] = new int[1];
        collection.generalProperties(datafieldInt, datatypeInt);
        datatype = ODVCollection.DataType.swigToEnum(datatypeInt[0]);
        
        if (!checkDatasetType(getFeatureType(datatype)))
        {
            throw new StorageUnitSessionException("dataset type does not match");
        }

        // Builds the identity list 0..n-1, so the inventory returns a latitude and longitude for
        // every station, in station order.
        ODVIntData statIDs = new ODVIntData(_nbStations);
        for (int stat = 0; stat < _nbStations; stat++)
        {
            statIDs.setitem(stat, stat);
        }
        
        lats = new ODVDoubleData(_nbStations);
        colInv.latitudes(lats.cast(), _nbStations, statIDs.cast());

        lons = new ODVDoubleData(_nbStations);
        colInv.longitudes(lons.cast(), _nbStations, statIDs.cast());

        gregorianDayData = ODVIntData.frompointer(colInv.gregorianDayData());
        dayTimeData = ODVShortData.frompointer(colInv.dayTimeData());
        if (dayTimeData == null)
        {
            throw new StorageUnitSessionException("dayTimeData is null");
        }
        if (gregorianDayData == null)
        {
            throw new StorageUnitSessionException("gregorianDayData is null");
        }

        // placeholder date for stations without a valid date, ignored by the time ranges
        DateTime dateTime = new DateTime(253370764800000L);
        for (int stat = 0; stat < _nbStations; stat++)
        {

            // Ranges use the longitude converted by convertTo180, while the lons array keeps the
            // raw values that getStationsIds compares against.
            updateDatasetLocationRanges(LonLatPositionConverter.convertTo180(lons.getitem(stat)), lats.getitem(stat));

            try
            {
                int gregDate = gregorianDayData.getitem(stat);
                short time = dayTimeData.getitem(stat);
                dateTime = Tools.dateTimeFromGregorian(gregDate, time);
            } catch (StorageUnitSessionException e)
            {
                // A station whose date cannot be built gets the placeholder value, which
                // updateDatasetTimeRanges skips, so that station does not widen the time range.
                dateTime = new DateTime(253370764800000L);
            }

            updateDatasetTimeRanges(dateTime);

        }
    }

    /**
     * Variable named "Depth", set by storeVariables; the depth-range updates write its min and
     * max.
     */
    protected ODVVariable zVar;

    /**
     * Variable named "Time_time_ISO8601", set by storeVariables.
     */
    protected ODVVariable tVar;

    public ODVVariable getzVar()
    {
        return zVar;
    }

    public ODVVariable gettVar()
    {
        return tVar;
    }

    public ODVDoubleData getLats()
    {
        return lats;
    }

    public ODVDoubleData getLons()
    {
        return lons;
    }

    /**
     * Every variable other than depth and time, keyed by cleaned name. A later variable with the
     * same name replaces an earlier one.
     */
    protected HashMap<String, ODVVariable> oceanicVars = new HashMap<>();

    /**
     * Sorts each variable listed by the collection into zVar, tVar or oceanicVars, then lets the
     * subclass reject the collection if its reference variable is missing.
     */
    private void readBasicVariablesNames() throws SeadatanetException
    {
        ODVVariablePtrList varList = collection.varPtrList(true, false);
        for (int i = 0; i < varList.count(); i++)
        {
            ODVVariable var = varList.at(i);

            storeVariables(var);
        }
        checkReferenceVarWasFound();

    }

    protected abstract void checkReferenceVarWasFound() throws SeadatanetException;

    /**
     * Dispatches on the cleaned name, so a variable labelled "Time (time ISO8601)" matches here as
     * "Time_time_ISO8601".
     */
    protected void storeVariables(ODVVariable var)
    {
        String varName = getVarName(var);
        if (varName.equals("Depth"))
        {
            zVar = var;
        } else if (varName.equals("Time_time_ISO8601"))
        {
            tVar = var;
        } else
        {
            oceanicVars.put(varName, var);
        }

    }

    /**
     * Spaces become underscores and parentheses are dropped. For example, "Time (time ISO8601)"
     * becomes "Time_(time_ISO8601)" and then "Time_time_ISO8601".
     */
    public String getVarName(ODVVariable var)
    {
        ODVCompositeLabel varLabel = new ODVCompositeLabel();
        ODVCompositeLabel compo = varLabel.compositeLabel(var);
        String name = compo.nameLabel(true).toLatin1().data().replace(" ", "_");
        name = name.replace("(", "");
        name = name.replace(")", "");
        return name;
    }

    /**
     * Returns the unit label with every "$" character removed.
     */
    public String getVarUnit(ODVVariable var)
    {
        ODVCompositeLabel varLabel = new ODVCompositeLabel();
        ODVCompositeLabel compo = varLabel.compositeLabel(var);
        String unit = compo.unitLabel().toLatin1().data();
        unit = unit.replace("$", "");
        return unit;
    }

    public int getStationsNumber()
    {
        return _nbStations;
    }

    /**
     * Returns the numbers, as strings, of the stations that pass every criterion in the query.
     * Longitude and time criteria are rewritten in place inside the query: longitudes go through
     * convertTo360, and time values, which must be Numbers holding epoch milliseconds, become
     * DateTime objects.
     */
    public List<String> getStationsIds(QueryVO query)
    {

        List<CriteriaSetVO> spatioTempcriteria = query.getSpatiotemporalCriteria();

        List<String> stations = new ArrayList<>();
        List<String> idsCriteria = query.getIdCriteria();
        List<CriteriaSetVO> lonCrit = new ArrayList<>();
        List<CriteriaSetVO> latCrit = new ArrayList<>();
        List<CriteriaSetVO> timeCrit = new ArrayList<>();
        List<CriteriaSetVO> zCrit = new ArrayList<>();

        logger.debug("after check " + query);
        for (CriteriaSetVO crit : spatioTempcriteria)
        {
            if (CodeVO.isLongitudeCriteriaName(crit.getCriteriaName()))
            {
                crit.setValue(LonLatPositionConverter.convertTo360((Double) crit.getValue()));
                lonCrit.add(crit);
            } else if (CodeVO.isLatitudeCriteriaName(crit.getCriteriaName()))
            {
                latCrit.add(crit);
            } else if (CodeVO.isTimeCriteriaName(crit.getCriteriaName()))
            {
                DateTime critValue = new DateTime(((Number) crit.getValue()).longValue());
                crit.setValue(critValue);
                timeCrit.add(crit);
            } else if (CodeVO.isZCriteriaName(crit.getCriteriaName()))
            {
                zCrit.add(crit);
            }
        }

        // Splits the converted longitude criteria through Tools.reCalcLongitudesCriteria before
        // each station's raw longitude is tested against them.
        HashMap<Integer, List<CriteriaSetVO>> lonCritRecalc = Tools.reCalcLongitudesCriteria(lonCrit);

        logger.debug("after lon convert " + query.toString());

        for (int stat = 0; stat < _nbStations; stat++)
        {
            boolean fits = true;

            // An empty id list means no id filter. Otherwise a station is kept only when its
            // number, as a string, is in the list.
            if (!idsCriteria.isEmpty())
            {
                fits = idsCriteria.contains(String.valueOf(stat));
            }
            if (fits && latCrit != null)
            {
                fits = Tools.valueFitsCriteria(Double.valueOf(lats.getitem(stat)), latCrit);
            }
            if (fits && lonCritRecalc != null)
            {
                fits = Tools.valueFitsLongitudeCriteria(lons.getitem(stat), lonCritRecalc);
            }
            // Time filtering is skipped for TimeSeries collections. Elsewhere, a station whose
            // date cannot be built is logged and excluded.
            if (fits && timeCrit != null && datatype != ODVCollection.DataType.TimeSeries)
            {

                try
                {
                    DateTime dateTime = Tools.dateTimeFromGregorian(gregorianDayData.getitem(stat), dayTimeData.getitem(stat));
                    fits = Tools.valueFitsCriteria(dateTime, timeCrit);
                } catch (StorageUnitSessionException e)
                {
                    logger.warn(e.getMessage() + " - station nb " + stat);
                    fits = false;
                }
                
            }

            if (fits)
            {
                stations.add(String.valueOf(stat));
            }
        }

        return stations;
    }

    /**
     * Compares by swig value and maps Profiles, TimeSeries and Trajectories to feature types; any
     * other data type throws.
     */
    public FeatureType getFeatureType(ODVCollection.DataType odvDataType) throws StorageUnitSessionException
    {
        if (odvDataType.swigValue() == ODVCollection.DataType.Profiles.swigValue())
        {
            return FeatureType.PROFILE;
        } else if (odvDataType.swigValue() == ODVCollection.DataType.TimeSeries.swigValue())
        {
            return FeatureType.POINTSERIES;
        } else if (odvDataType.swigValue() == ODVCollection.DataType.Trajectories.swigValue())
        {
            return FeatureType.TRAJECTORY;
        } else
        {
            throw new StorageUnitSessionException("unkown dataType");
        }
    }

    private void getOptionnalMetadataMap()
    {

        ODVCompositeLabel varLabel = new ODVCompositeLabel();
        ODVVariable var = collection.metaVar(ODVVariable.VarType.METACRUISE);
        String label = varLabel.compositeLabel(var).toLatin1().data();
        var = collection.metaVar(ODVVariable.VarType.METASTATION);
        label = varLabel.compositeLabel(var).toLatin1().data();
        var = collection.metaVar(ODVVariable.VarType.METATYPE);
        label = varLabel.compositeLabel(var).toLatin1().data();
    }

    /**
     * Collects the extended metadata variables, then reads each station in turn. A station that
     * reads without error adds its non-empty Platform_type value to platforms, skipping
     * duplicates, and then goes to the subclass range update. A station that fails to read is
     * skipped.
     */
    private void readStationsMetadataAndRanges()
    {

        ODVVariablePtrList extendedMetaVarList = collection.extendedMetaVars();

        for (int i = 0; i < extendedMetaVarList.count(); i++)
        {
            ODVVariable var = extendedMetaVarList.at(i);
            this.extendedMetaVarListMap.put(getVarName(var), var);
            logger.debug(getVarName(var));
        }

        ODVStation station = new ODVStation(collection);
        for (int stat = 0; stat < _nbStations; stat++)
        {
            ODV.Status stationStatus = station.readData(stat);
            if (stationStatus == ODV.Status.NoErr)
            {
                for (String varName : this.extendedMetaVarListMap.keySet())
                {
                    ODVVariable var = extendedMetaVarListMap.get(varName);
                    if (varName.equals("Platform_type"))
                    {
                        String pf = station.metaStringValue(var).toLatin1().data();
                        if (!pf.isEmpty()) 
                        {
                            
                        if (!this.platforms.contains(pf))
                        {
                            this.platforms.add(station.metaStringValue(var).toLatin1().data());
                        }
                        }
                        // Only the Platform_type entry is needed, so the loop stops once it has
                        // been handled.
                        break;
                    }

                }

                updateStationVarRanges(station);

            } else
            {
                ODV.Status returnStatus = stationStatus;
            }
        }
    }

    protected abstract void updateStationVarRanges(ODVStation station);

    /**
     * The first call sets min and max to the same point, and later calls widen them. Example:
     * longitudes 10, 5 and then 12 give xMin 5 and xMax 12.
     */
    private void updateDatasetLocationRanges(Double stationLongitude, Double stationLatitude)
    {

        if (xMin == null)
        {
            xMin = stationLongitude;
            xMax = stationLongitude;
            yMin = stationLatitude;
            yMax = stationLatitude;
        } else
        {
            if (stationLongitude < xMin)
            {
                xMin = stationLongitude;
            } else if (stationLongitude > xMax)
            {
                xMax = stationLongitude;
            }
            if (stationLatitude < yMin)
            {
                yMin = stationLatitude;
            } else if (stationLatitude > yMax)
            {
                yMax = stationLatitude;
            }
        }

    }

    /**
     * Earliest and latest valid station dates; both stay null when no station has a usable date.
     */
    protected DateTime tMin;
    protected DateTime tMax;

    /**
     * The first valid date sets both bounds. Each later date moves at most one bound, so a date
     * after tMax is never also checked against tMin.
     */
    private void updateDatasetTimeRanges(DateTime stationDateTime)
    {
        // the placeholder date marks a station without a valid date
        if (stationDateTime != null
                && stationDateTime.getMillis() != 253370764800000L)
        {
            if (tMin == null)
            {
                tMin = stationDateTime;
                tMax = stationDateTime;
            } else if (stationDateTime.isAfter(tMax))
            {
                tMax = stationDateTime;
            } else if (stationDateTime.isBefore(tMin))
            {
                tMin = stationDateTime;
            }
        }
    }

    public DateTime gettMin()
    {
        return tMin;
    }

    public DateTime gettMax()
    {
        return tMax;
    }

    protected Double zMin;
    protected Double zMax;

    private void updateDatasetOceanicRanges(ODVVariable var, Double varValue)
    {
        if (var.minVal() == ODV.getMissDOUBLE())
        {
            var.setMinVal(varValue);
            var.setMaxVal(varValue);
        } else
        {
            if (varValue < var.minVal())
            {
                var.setMinVal(varValue);
            } else
            {
                if (varValue > var.maxVal())
                {
                    var.setMaxVal(varValue);
                }
            }
        }
    }

    public Double getxMin()
    {
        return xMin;
    }

    public Double getxMax()
    {
        return xMax;
    }

    public Double getyMin()
    {
        return yMin;
    }

    public Double getyMax()
    {
        return yMax;
    }

    public Double getzMin()
    {
        return zMin;
    }

    public Double getzMax()
    {
        return zMax;
    }

    public List<String> getPlatforms()
    {
        return platforms;
    }

    public HashMap<String, ODVVariable> getOceanicVars()
    {
        return oceanicVars;
    }

    public ODVCollection getCollection()
    {
        return collection;
    }

    /**
     * Splits java.library.path on ';' only. The headers go to stdout and the path entries to
     * stderr.
     */
    private static void displayLibPath()
    {
        System.out.println("**************************************************");
        System.out.println("java.library.path");
        String property = System.getProperty("java.library.path");
        StringTokenizer parser = new StringTokenizer(property, ";");
        while (parser.hasMoreTokens())
        {
            System.err.println(parser.nextToken());
        }
        System.out.println("**************************************************");
        System.out.println("**************************************************");
        System.out.println("**************************************************");
    }

    /**
     * A missing value becomes NaN and a negative depth becomes 0. A NaN depth leaves existing
     * bounds unchanged, because both comparisons are false. If zMin is still NaN, the next valid
     * depth resets both bounds. Example: missing, then 5, then 2 gives zMin 2 and zMax 5. Each new
     * bound is also stored on zVar, so zVar must be set.
     */
    protected void updateDatasetDepthRanges(Double depth)
    {
        if (depth.doubleValue() == ODV.getMissDOUBLE())
        {
            depth = Double.NaN;
        } else if (depth < 0)
        {
            depth = 0.;
        }

        if (zMin == null || zMin.isNaN())
        {
            zMin = depth;
            zMax = depth;
            zVar.setMinVal(depth);
            zVar.setMaxVal(depth);
        } else
        {
            if (depth < zMin)
            {
                zMin = depth;
                zVar.setMinVal(depth);
            }
            if (depth > zMax)
            {
                zMax = depth;
                zVar.setMaxVal(depth);
            }
        }
    }

    public HashMap<String, ODVVariable> getVarPtrListMap()
    {
        return varPtrListMap;
    }

    public HashMap<String, ODVVariable> getExtendedMetaVarListMap()
    {
        return extendedMetaVarListMap;
    }

    public ODVIntData getGregorianDayData()
    {
        return gregorianDayData;
    }

    public ODVShortData getDayTimeData()
    {
        return dayTimeData;
    }

    public String getDisseminatedQcFlags()
    {
        return disseminatedQcFlags;
    }

    public abstract Map<String, RecordMetadataVO> addCoordinatesRecordMetadata(Map<String, RecordMetadataVO> recordMetadatas);

}
