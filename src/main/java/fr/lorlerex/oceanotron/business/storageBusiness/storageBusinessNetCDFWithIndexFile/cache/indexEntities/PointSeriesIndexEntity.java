/*
 * Describes an index row for a point series: a fixed position x, y, z and a time span from tMin to
 * tMax, added to the shared feature fields. The record constructor lets the base class take its
 * columns, removes its own five, then hands the remaining entries to addPhenoRanges, so that order
 * must be kept. getColumnsMap, getTypeMap and getRecordMap each extend the base result with the X,
 * Y, Z, TMIN and TMAX columns.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToPointSeriesSession;

import java.sql.Timestamp;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PointSeriesIndexEntity extends FeatureIndexEntity {

    private Double x;
	private Double y;
	private Double z;
	private DateTime tMin;
	private DateTime tMax;
	
    public static String x_columnName = "X";
    public static String y_columnName = "Y";
    public static String z_columnName = "Z";
    public static String tMin_columnName = "TMIN";
    public static String tMax_columnName = "TMAX";

    /**
     * Relies on the base no-argument constructor, the only one that creates the columns map used
     * by getColumnsMap.
     */
    public PointSeriesIndexEntity() {

    }
    
	public PointSeriesIndexEntity(Integer id, String type, String platformCode,
								  Double x, Double y, Double z,
								  DateTime tMin, DateTime tMax, String phenomenons,
								  String fileName, Integer fileIndex, DateTime fileUpTime, Map<String, Double> phenoRanges)
	{
		super(id, type, platformCode, fileUpTime, phenomenons, fileName, fileIndex, phenoRanges);
		
		this.x = x;
		this.y = y;
		this.z = z;
		
		this.tMin = tMin;
		this.tMax = tMax;
	}
	
	public PointSeriesIndexEntity(Map<String, Object> record) {
		super(record);
		
		if (record != null) {
			this.x = (Double) record.remove(x_columnName);
			this.y = (Double) record.remove(y_columnName);
			this.z = (Double) record.remove(z_columnName);
			
			// TMIN and TMAX come back as Timestamps and are rebuilt as UTC DateTimes, so both must
			// be non-null in the row.
			Timestamp tMin = (Timestamp) record.remove(tMin_columnName);
			this.tMin = new DateTime(tMin.getTime(),DateTimeZone.UTC);
			
			Timestamp tMax = (Timestamp) record.remove(tMax_columnName);
			this.tMax = new DateTime(tMax.getTime(),DateTimeZone.UTC);
		}
		
		// Runs last, after every fixed column has been removed, so only phenomenon columns remain
		// in the record.
		addPhenoRanges(record);
	}
	
	@Override
	public Map<String, String> getColumnsMap() {
		// Writes into the map this instance owns, not a copy, so repeated calls just overwrite the
		// same keys. The time field maps to both bounds joined as "TMIN:TMAX".
		Map<String, String> COLUMNS_MAP_POINTSERIES = super.getColumnsMap();
		COLUMNS_MAP_POINTSERIES.put(MyOceanNetCDFToPointSeriesSession.FEATURE_X_NAME, x_columnName);
		COLUMNS_MAP_POINTSERIES.put(MyOceanNetCDFToPointSeriesSession.FEATURE_Y_NAME, y_columnName);
		COLUMNS_MAP_POINTSERIES.put(MyOceanNetCDFToPointSeriesSession.FEATURE_Z_NAME, z_columnName);
		COLUMNS_MAP_POINTSERIES.put(MyOceanNetCDFToPointSeriesSession.FEATURE_T_NAME, tMin_columnName+":"+tMax_columnName);
		
		return COLUMNS_MAP_POINTSERIES;
	}
	
	public Double getX() {
		return x;
	}

	public void setX(Double x) {
		this.x = x;
	}
	
	public Double getY() {
		return y;
	}

	public void setY(Double y) {
		this.y = y;
	}
	
	public Double getZ() {
		return z;
	}

	public void setZ(Double z) {
		this.z = z;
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
	
	@Override
	public Map<String, String> getTypeMap() {
		Map<String, String> map = super.getTypeMap();
		// Types come from the runtime classes, so x, y, z, tMin and tMax must all be set: a Double
		// x maps X to DOUBLE, and a DateTime tMin maps TMIN to TIMESTAMP.
		map.put(x_columnName, TYPES_MAP.get(this.x.getClass()));
		map.put(y_columnName, TYPES_MAP.get(this.y.getClass()));
		map.put(z_columnName, TYPES_MAP.get(this.z.getClass()));
		map.put(tMin_columnName, TYPES_MAP.get(this.tMin.getClass()));
		map.put(tMax_columnName, TYPES_MAP.get(this.tMax.getClass()));
		
		return map;
	}

	
	@Override
	public Map<String, Object> getRecordMap() {
		Map<String, Object> map = super.getRecordMap();
		// A NaN coordinate becomes null through toSql, and the two time bounds become Timestamps.
		map.put(x_columnName, toSql(this.x));
		map.put(y_columnName, toSql(this.y));
		map.put(z_columnName, toSql(this.z));
		map.put(tMin_columnName, toSql(this.tMin));
		map.put(tMax_columnName, toSql(this.tMax));
		
		return map;
	}
}
