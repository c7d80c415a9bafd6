/*
 * Holds one trajectory's index row: an x, y, z and time bounding box, a time-index range and a
 * depth index, added on top of the feature fields kept by FeatureIndexEntity. The map constructor
 * fills these fields by removing their columns from a row read back as a column map. It then hands
 * what is left to addPhenoRanges. getTypeMap and getRecordMap extend the parent's maps under the
 * same column names for writing. getColumnsMap links each feature coordinate name to a "MIN:MAX"
 * pair of column names.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToTrajectorySession;

import java.sql.Timestamp;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TrajectoryIndexEntity extends FeatureIndexEntity {
  
  private Double zMin;
  private Double zMax;

  private Double xMin;
  private Double xMax;
  private Double yMin;
  private Double yMax;

  private DateTime tMin;
  private DateTime tMax;
  
  private Integer timeIndexMin;
  private Integer timeIndexMax;
 
  private Integer depthIndex;
  
  public static String xMin_columnName = "XMIN";
  public static String xMax_columnName = "XMAX";
  public static String yMin_columnName = "YMIN";
  public static String yMax_columnName = "YMAX";
  public static String tMin_columnName = "TMIN";
  public static String tMax_columnName = "TMAX";
  
  /**
   * Unlike the bound columns these three names are private and are not added by getColumnsMap;
   * only the map constructor, getTypeMap and getRecordMap use them.
   */
  private static String timeIndexMin_columnName = "TIMEINDEXMIN";
  private static String timeIndexMax_columnName = "TIMEINDEXMAX";
  private static String depthIndex_columnName = "DEPTHINDEX";
  
  public static String zMin_columnName = "ZMIN";
  public static String zMax_columnName = "ZMAX";
 
  public TrajectoryIndexEntity() {
    super();
  };
  
  
  
  /**
   * The int index arguments are boxed into the Integer fields, so this constructor never leaves
   * them null; the fourth parent argument is passed as null.
   */
  public TrajectoryIndexEntity(Integer id, String type, String platformCode, Double zMin, Double zMax, Double xMin, Double xMax, Double yMin, Double yMax, DateTime tMin, DateTime tMax, int timeIndexMin, int timeIndexMax, int depthIndex, String phenomenons, String fileName, Integer fileIndex, Map<String, Double> phenoRanges){
    super(id, type, platformCode, null, phenomenons, fileName, fileIndex, phenoRanges);
    
    this.zMin = zMin;
    this.zMax = zMax;
    
    this.xMin = xMin;
    this.xMax = xMax;
    
    this.yMin = yMin;
    this.yMax = yMax;

    this.tMin = tMin;
    this.tMax = tMax;
    
    this.timeIndexMin = timeIndexMin;
    this.timeIndexMax = timeIndexMax;
    
    this.depthIndex = depthIndex;
  }
  
  
  /**
   * Constructs a TrajectoryIndexEntity from a column map
   * @param record
   */
  public TrajectoryIndexEntity(Map<String,Object> record){
    // The parent constructor reads its own columns from the same map before the trajectory columns
    // below are taken.
    super(record);
    
    if(record != null) {
      // remove, not get, takes each trajectory column out of the map, so the later addPhenoRanges
      // call does not see it; a column holding another type fails the cast with
      // ClassCastException.
      this.xMin = (Double) record.remove(xMin_columnName);
      this.xMax = (Double) record.remove(xMax_columnName);
      this.yMin = (Double) record.remove(yMin_columnName);
      this.yMax = (Double) record.remove(yMax_columnName);

      // The Timestamp becomes a UTC DateTime through its epoch milliseconds, e.g. getTime() of
      // 3600000 gives one hour past the epoch in UTC; a missing TMIN or TMAX column makes getTime
      // throw NullPointerException.
      Timestamp tMin = (Timestamp) record.remove(tMin_columnName);
      this.tMin = new DateTime(tMin.getTime(), DateTimeZone.UTC);

      Timestamp tMax = (Timestamp) record.remove(tMax_columnName);
      this.tMax = new DateTime(tMax.getTime(), DateTimeZone.UTC);
      
      
      // These stay null if their columns are absent, and the int getters below would then throw
      // NullPointerException when unboxing.
      this.timeIndexMin = (Integer) record.remove(timeIndexMin_columnName);
      this.timeIndexMax = (Integer) record.remove(timeIndexMax_columnName);
      this.depthIndex = (Integer) record.remove(depthIndex_columnName);
      
      this.zMin = (Double) record.remove(zMin_columnName);
      this.zMax = (Double) record.remove(zMax_columnName);
    }
    
    // Runs outside the null check, so it is also called when record is null.
    addPhenoRanges(record);
  }
  
  @Override
  public Map<String, String> getColumnsMap(){
    // The parent's map is extended in place and returned, so the parent's entries are kept.
    Map<String, String> COLUMNS_MAP_TRAJECTORY = super.getColumnsMap();
    
    // Each coordinate name maps to its min and max columns joined by a colon, e.g. "XMIN:XMAX".
    COLUMNS_MAP_TRAJECTORY.put(MyOceanNetCDFToTrajectorySession.FEATURE_X_NAME, xMin_columnName+":"+xMax_columnName);
    COLUMNS_MAP_TRAJECTORY.put(MyOceanNetCDFToTrajectorySession.FEATURE_Y_NAME, yMin_columnName+":"+yMax_columnName);
    COLUMNS_MAP_TRAJECTORY.put(MyOceanNetCDFToTrajectorySession.FEATURE_T_NAME, tMin_columnName+":"+tMax_columnName);
    COLUMNS_MAP_TRAJECTORY.put(MyOceanNetCDFToTrajectorySession.FEATURE_Z_NAME, zMin_columnName+":"+zMax_columnName);

    return COLUMNS_MAP_TRAJECTORY;
  }

  public Double getZMin() {
    return zMin;
  }

  public Double getZMax() {
    return zMax;
  }

  public void setZMin(Double zMin) {
    this.zMin = zMin;
  }

  public void setZMax(Double zMax) {
    this.zMax = zMax;
  }

  public Double getXMin() {
    return xMin;
  }

  public void setXMin(Double xMin) {
    this.xMin = xMin;
  }

  public Double getXMax() {
    return xMax;
  }

  public void setXMax(Double xMax) {
    this.xMax = xMax;
  }

  public Double getYMin() {
    return yMin;
  }

  public void setYMin(Double yMin) {
    this.yMin = yMin;
  }

  public Double getYMax() {
    return yMax;
  }

  public void setYMax(Double yMax) {
    this.yMax = yMax;
  }

  public DateTime getTMin() {
    return tMin;
  }

  public void setTMin(DateTime tMin) {
    this.tMin = tMin;
  }

  public DateTime getTMax() {
    return tMax;
  }

  public void setTMax(DateTime tMax) {
    this.tMax = tMax;
  }
  
  
  
  /**
   * Unboxes the Integer field; this throws NullPointerException if the field was never set.
   */
  public int getTimeIndexMin() {
    return timeIndexMin;
  }

  public void setTimeIndexMin(int timeIndexMin) {
    this.timeIndexMin = timeIndexMin;
  }

  public int getTimeIndexMax() {
    return timeIndexMax;
  }

  public void setTimeIndexMax(int timeIndexMax) {
    this.timeIndexMax = timeIndexMax;
  }

  public int getDepthIndex() {
    return depthIndex;
  }

  public void setDepthIndex(int depthIndex) {
    this.depthIndex = depthIndex;
  }

  @Override
  public Map<String, String> getTypeMap(){
    Map<String, String> map = super.getTypeMap();
    
    // Each SQL type is looked up by the runtime class of the field's current value, so every field
    // must be non-null before this is called; a class with no TYPES_MAP entry maps to null.
    map.put(xMin_columnName, TYPES_MAP.get(xMin.getClass()));
    map.put(xMax_columnName, TYPES_MAP.get(xMax.getClass()));
    map.put(yMin_columnName, TYPES_MAP.get(yMin.getClass()));
    map.put(yMax_columnName, TYPES_MAP.get(yMax.getClass()));
    map.put(tMin_columnName, TYPES_MAP.get(tMin.getClass()));
    map.put(tMax_columnName, TYPES_MAP.get(tMax.getClass()));
    
    map.put(zMin_columnName, TYPES_MAP.get(zMin.getClass()));
    map.put(zMax_columnName, TYPES_MAP.get(zMax.getClass()));

    map.put(timeIndexMin_columnName, TYPES_MAP.get(timeIndexMin.getClass()));
    map.put(timeIndexMax_columnName, TYPES_MAP.get(timeIndexMax.getClass()));
    map.put(depthIndex_columnName, TYPES_MAP.get(depthIndex.getClass()));
    
    return map;
  }
  
  @Override
  public Map<String, Object> getRecordMap(){
    Map<String, Object> map = super.getRecordMap();
    
    // Keys are the same column names that the map constructor removes, and each value goes through
    // toSql before it is stored.
    map.put(xMin_columnName, toSql(xMin));
    map.put(xMax_columnName, toSql(xMax));
    map.put(yMin_columnName, toSql(yMin));
    map.put(yMax_columnName, toSql(yMax));
    map.put(tMin_columnName, toSql(tMin));
    map.put(tMax_columnName, toSql(tMax));
    
    map.put(zMin_columnName, toSql(zMin));
    map.put(zMax_columnName, toSql(zMax));

    map.put(timeIndexMin_columnName, toSql(timeIndexMin));
    map.put(timeIndexMax_columnName, toSql(timeIndexMax));
    map.put(depthIndex_columnName, toSql(depthIndex));
    
    return map;
  }
}
