/*
 * Describes an index row for a vertical profile: one position x, y, one time t and a depth span
 * from zMin to zMax, added to the shared feature fields. The record constructor lets the base
 * class take its columns, removes X, Y, T, ZMIN and ZMAX, then passes the remaining entries to
 * addPhenoRanges; that order keeps fixed columns out of the ranges. getColumnsMap, getTypeMap and
 * getRecordMap each extend the base result with these five columns.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToProfileSession;

import java.sql.Timestamp;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ProfileIndexEntity extends FeatureIndexEntity {
	
	private Double x;
	private Double y;
	private DateTime t;
	private Double zMin;
	private Double zMax;
	
    public static String x_columnName = "X";
    public static String y_columnName = "Y";
    public static String t_columnName = "T";
    public static String zMin_columnName = "ZMIN";
    public static String zMax_columnName = "ZMAX";

    /**
     * Relies on the base no-argument constructor, the only one that creates the columns map that
     * getColumnsMap extends.
     */
    public ProfileIndexEntity() {

    }
    
	public ProfileIndexEntity(Integer id, String type, String platformCode,
							  Double x, Double y, DateTime t,
							  Double zMin, Double zMax, String phenomenons,
							  String fileName, Integer fileIndex, DateTime fileUpTime, Map<String, Double> phenoRanges)
	{
		super(id, type, platformCode, fileUpTime, phenomenons, fileName, fileIndex, phenoRanges);
		
		this.x = x;
		this.y = y;
		
		this.t = t;
		
		this.zMin = zMin;
		this.zMax = zMax;
	}
	
	public ProfileIndexEntity(Map<String, Object> record) {
		super(record);

		if (record != null) {
			this.x = (Double) record.remove(x_columnName);
			this.y = (Double) record.remove(y_columnName);

			// T is read as a Timestamp and rebuilt as a UTC DateTime, so it must be non-null in
			// the row.
			Timestamp t = (Timestamp) record.remove(t_columnName);
			this.t = new DateTime(t.getTime(),DateTimeZone.UTC);
			
			this.zMin = (Double) record.remove(zMin_columnName);
			this.zMax = (Double) record.remove(zMax_columnName);
		}
		
		// Runs after every fixed column has been removed, so only phenomenon columns are left to
		// copy.
		addPhenoRanges(record);
	}
	
	@Override
	public Map<String, String> getColumnsMap() {
		// Adds to the map this instance owns rather than to a copy, so calling it again only
		// overwrites the same keys. The depth field maps to both bounds joined as "ZMIN:ZMAX".
		Map<String, String> COLUMNS_MAP_PROFILE = super.getColumnsMap();
		COLUMNS_MAP_PROFILE.put(MyOceanNetCDFToProfileSession.X_NAME, x_columnName);
		COLUMNS_MAP_PROFILE.put(MyOceanNetCDFToProfileSession.Y_NAME, y_columnName);
		COLUMNS_MAP_PROFILE.put(MyOceanNetCDFToProfileSession.T_NAME, t_columnName);
		COLUMNS_MAP_PROFILE.put(MyOceanNetCDFToProfileSession.Z_NAME, zMin_columnName+":"+zMax_columnName);
		
		return COLUMNS_MAP_PROFILE;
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
	
	public DateTime getT() {
		return t;
	}

	public void setT(DateTime t) {
		this.t = t;
	}
	
	public Double getZMin() {
		return zMin;
	}

	public void setZMin(Double zMin) {
		this.zMin = zMin;
	}

	public Double getZMax() {
		return zMax;
	}

	public void setZMax(Double zMax) {
		this.zMax = zMax;
	}
	
	@Override
	public Map<String, String> getTypeMap() {
		Map<String, String> map = super.getTypeMap();

		// Each type comes from the field's runtime class, so x, y, t, zMin and zMax must all be
		// non-null; t, a DateTime, gives TIMESTAMP and the Double fields give DOUBLE.
		map.put(x_columnName, TYPES_MAP.get(this.x.getClass()));
		map.put(y_columnName, TYPES_MAP.get(this.y.getClass()));
		map.put(t_columnName, TYPES_MAP.get(this.t.getClass()));
		map.put(zMin_columnName, TYPES_MAP.get(this.zMin.getClass()));
		map.put(zMax_columnName, TYPES_MAP.get(this.zMax.getClass()));
		
		return map;
	}

	
	@Override
	public Map<String, Object> getRecordMap() {
		Map<String, Object> map = super.getRecordMap();
		// NaN positions or depths become null through toSql, and t becomes a Timestamp.
		map.put(x_columnName, toSql(this.x));
		map.put(y_columnName, toSql(this.y));
		map.put(t_columnName, toSql(this.t));
		map.put(zMin_columnName, toSql(this.zMin));
		map.put(zMax_columnName, toSql(this.zMax));
		
		return map;
	}
}
