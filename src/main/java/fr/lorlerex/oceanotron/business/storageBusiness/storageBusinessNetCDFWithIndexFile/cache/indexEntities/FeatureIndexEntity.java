/*
 * Holds one feature index row, with the file name and index of the feature and the phenomenon
 * ranges, and converts it to and from column-keyed maps for a SQL table. The record constructor
 * consumes a database row: it and the subclass constructors remove the known columns one by one
 * and keep what is left as phenomenon ranges. In the other direction, getTypeMap gives each key a
 * SQL type from TYPES_MAP and getRecordMap gives its value through toSql. Both build the base
 * fields first, and subclasses append their own.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class FeatureIndexEntity {

	private static Log logger = LogFactory.getLog(TrajectoryIndexEntity.class);
	
	protected Integer id;
	protected String type;
    protected String platformCode;
	protected DateTime fileUpTime;
    protected String phenomenons;
    protected String fileName;
    protected Integer fileIndex;

    /**
     * Upper-case column names used as keys when the record constructor reads a database row.
     */
    public static String id_columnName = "ID";
	public static String type_columnName = "TYPE";
    public static String platformCode_columnName = "PLATFORMCODE";
    public static String fileUpTime_columnName = "FILEUPTIME";
    public static String phenomenons_columnName = "PHENOMENONS";
    public static String fileName_columnName = "FILENAME";
    public static String fileIndex_columnName = "FILEINDEX";

    /**
     * Phenomenon key to range value; each key becomes an extra DOUBLE column in getTypeMap and
     * getRecordMap.
     */
    protected Map<String, Double> phenoRanges;
	
	/**
	 * Maps a Java value class to the SQL column type used for it; Float is widened to DOUBLE. The
	 * map is unmodifiable.
	 */
	public static final Map<Class<?>, String> TYPES_MAP;
	static {
		Map<Class<?>, String> types = new HashMap<Class<?>, String>();
		types.put(Integer.class, "INTEGER");
		types.put(Double.class, "DOUBLE");
		types.put(Float.class, "DOUBLE");
		types.put(String.class, "VARCHAR(1000)");
		types.put(Boolean.class, "BOOLEAN");
		types.put(Byte.class, "TINYINT");
		types.put(Short.class, "SMALLINT");
		types.put(Long.class, "BIGINT");
		types.put(DateTime.class, "TIMESTAMP");
		TYPES_MAP = Collections.unmodifiableMap(types);
	}
	
	/**
	 * Maps a feature field name to the column that holds it. Only the no-argument constructor
	 * creates this map; the other two constructors leave it null. Subclasses add their entries to
	 * this same map.
	 */
	protected Map<String, String> COLUMNS_MAP;
	
	public FeatureIndexEntity() {
		COLUMNS_MAP = new HashMap<String, String>();
		COLUMNS_MAP.put("feature.id", id_columnName);
        COLUMNS_MAP.put("feature.platform_number", platformCode_columnName);
        COLUMNS_MAP.put("feature.phenomenon_list", phenomenons_columnName);
	}
	
	public FeatureIndexEntity(Integer id, String type, String platformCode,
							  DateTime fileUpTime, String phenomenons,
							  String fileName, Integer fileIndex, Map<String, Double> phenoRanges)
	{
        this.id = id;
		this.type = type;
	    this.platformCode = platformCode;
        this.phenomenons = phenomenons;
        this.fileName = fileName;
        this.fileIndex = fileIndex;
        this.fileUpTime = fileUpTime;
        this.phenoRanges = phenoRanges;
	}
	
	/**
	 * Consumes the row: each known column is removed from the map, so the entries left over can be
	 * taken as phenomenon ranges by the subclass. FILEUPTIME is read as a Timestamp and rebuilt as
	 * a UTC DateTime from its epoch milliseconds, so it must be present and non-null.
	 */
	public FeatureIndexEntity(Map<String, Object> record) {
		if (record != null) {
            this.id = (Integer) record.remove(id_columnName);
            this.type = (String) record.remove(type_columnName);
            this.platformCode = (String) record.remove(platformCode_columnName);
            this.fileName = (String) record.remove(fileName_columnName);
            this.fileIndex = (Integer) record.remove(fileIndex_columnName);

            Timestamp upTime = (Timestamp) record.remove(fileUpTime_columnName);
            this.fileUpTime = new DateTime(upTime.getTime(),DateTimeZone.UTC);
            
		}
        this.phenomenons = (String) record.remove(phenomenons_columnName);
	}
	
	public Map<String, String> getColumnsMap() {
		return COLUMNS_MAP;
	}
	
	/**
	 * Copies every entry still in the record into a fresh map and casts each value to Double. It
	 * relies on the constructors having removed every fixed column first; a leftover Timestamp,
	 * such as TMIN, would fail the cast.
	 */
	protected void addPhenoRanges(Map<String, Object> record) {
		this.phenoRanges = new HashMap<String, Double>();
		
		for (String phenoKey : record.keySet()) {
			this.phenoRanges.put(phenoKey, (Double) record.get(phenoKey));
		}
	}

	public String getPlatformCode() {
		return platformCode;
	}

	public void setPlatformCode(String platformCode) {
		this.platformCode = platformCode;
	}
	
	public String getPhenomenons() {
		return phenomenons;
	}

	public void setPhenomenons(String phenomenons) {
		this.phenomenons = phenomenons;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public Integer getFileIndex() {
		return fileIndex;
	}

	public void setFileIndex(Integer fileIndex) {
		this.fileIndex = fileIndex;
	}

	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public DateTime getFileUpTime() {
		return fileUpTime;
	}
	
	public void setFileUpTime(DateTime fileUpTime) {
		this.fileUpTime = fileUpTime;
	}
	
	public Map<String, Double> getPhenoRanges() {
		return phenoRanges;
	}

	public void setPhenoRanges(Map<String, Double> phenoRanges) {
		this.phenoRanges = phenoRanges;
	}
	
	/**
	 * Names the key under which getRecordMap and getTypeMap store the id, whose value
	 * getPrimaryKeyValue returns.
	 */
	public static String getPrimaryKey() {
		return "id";
	}
	
	public Integer getPrimaryKeyValue() {
		return id;
	}

	/**
	 * Names the key under which the file update time is stored in getRecordMap and getTypeMap;
	 * getUpdateKeyValue returns its value.
	 */
	public static String getUpdateKey() {
		return "fileUpTime";
	}
	
	public DateTime getUpdateKeyValue() {
		return fileUpTime;
	}
	
	/**
	 * Looks up each field's SQL type from its runtime class, so every base field must be non-null.
	 * id is always INTEGER and each phenomenon key is DOUBLE. The LinkedHashMap keeps insertion
	 * order: base fields first, then phenomenon keys, then whatever a subclass appends.
	 */
	public Map<String, String> getTypeMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("id", TYPES_MAP.get(Integer.class));
        map.put("type", TYPES_MAP.get(this.type.getClass()));
        map.put("platformCode", TYPES_MAP.get(this.platformCode.getClass()));
        map.put("phenomenons", TYPES_MAP.get(this.phenomenons.getClass()));
        map.put("fileName", TYPES_MAP.get(this.fileName.getClass()));
        map.put("fileIndex", TYPES_MAP.get(this.fileIndex.getClass()));
        map.put("fileUpTime", TYPES_MAP.get(this.fileUpTime.getClass()));
		
		for (String phenoKey : this.phenoRanges.keySet()) {
            map.put(phenoKey, TYPES_MAP.get(Double.class));
            logger.debug("phenoKey : " + phenoKey);
		}

		return map;
	}
	
	/**
	 * Produces values for the same keys as getTypeMap, each passed through toSql. The id goes in
	 * as its decimal string, for example 42 becomes "42", and a null id stays null.
	 */
	public Map<String, Object> getRecordMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
        String theId = this.id != null ? this.id.toString() : null;
		map.put("id", toSql(theId));
        map.put("type", toSql(this.type));
        map.put("platformCode", toSql(this.platformCode));
        map.put("fileName", toSql(this.fileName));
        map.put("fileIndex", toSql(this.fileIndex));
        map.put("phenomenons", toSql(this.phenomenons));
        map.put("fileUpTime", toSql(this.fileUpTime));

		for (String phenoKey : this.phenoRanges.keySet()) {
            map.put(phenoKey, toSql(this.phenoRanges.get(phenoKey)));
		}
		return map;
	}
	
	/**
	 * Null, and any value whose string form is "NaN", becomes SQL null, so a Double.NaN range is
	 * stored as null. A DateTime becomes a java.sql.Timestamp with the same epoch milliseconds,
	 * and anything else passes through unchanged.
	 */
	public static Object toSql(Object obj) {
		Object sql = null;
		
		if (obj != null && !"NaN".equals(obj.toString())) {
			if (obj instanceof DateTime) {
				sql = new Timestamp(((DateTime) obj).getMillis());
			}
			else {
				sql = obj;
			}
		}
		
		return sql;
	}
	
}
