package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.common.DatabaseManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

public class CoraTools {

	/** Log. */
	private static Log logger = LogFactory.getLog(DatabaseManager.class);

	/**
	 * 86,400,000 still fits in an int. Multiplying by a Double widens it, so the conversion does
	 * not overflow.
	 */
	private static final int DAYS_TO_MILLIS_FACTOR = 1000 * 60 * 60 * 24;

	/** 1950-01-01 GMT offset (in millis) for CORA DB purposes */
	private static final long CALENDAR_OFFSET;

	private static final String PHENOMENONS_LIST_SEPARATOR = ";";

	static {
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Month 0 is January for GregorianCalendar.
		calendar.set(1950, 0, 1, 0, 0, 0);
		// set(y, m, d, h, min, s) keeps the current millisecond, so it is cleared here to make the
		// offset exact.
		calendar.set(Calendar.MILLISECOND, 0);
		CALENDAR_OFFSET = calendar.getTimeInMillis();
	}

	/**
	 * Converts a CORA date counted in days since 1950-01-01 GMT, fractions included. For example,
	 * 1.5 becomes 129,600,000 ms, which is 1950-01-02T12:00Z. A null argument throws on unboxing.
	 */
	public static DateTime julian1950ToDatetime(Double julianDate) {
		// The product is rounded to the nearest millisecond, so sub-millisecond fractions are
		// dropped.
		long milli = Math.round(julianDate * DAYS_TO_MILLIS_FACTOR);
		return new DateTime(CALENDAR_OFFSET + milli);
	}

	/**
	 * Change the unit time criteria values to match in the DB
	 * 
	 * @param spatiotemporalCriteria
	 * @param timeName
	 * @return
	 */
	public static List<CriteriaSetVO> transformTimesToSQL(List<CriteriaSetVO> spatiotemporalCriteria,
			String timeName) {
		// Modifies the given criteria in place and returns the same list. A time criterion must
		// hold a Number of epoch milliseconds, or the cast fails. Callers that need the original
		// values should work on a copy from cloneArrayList.
		for (int i = 0; i < spatiotemporalCriteria.size(); i++) {
			CriteriaSetVO criterion = spatiotemporalCriteria.get(i);
			if (criterion.getCriteriaName().equals(timeName)) {
				Number val = (Number) criterion.getValue();
				criterion.setValue(FeatureIndexEntity.toSql(new DateTime(val.longValue())));
			}
		}
		return spatiotemporalCriteria;
	}

	/**
	 * We clone the CriteriaSetVO values in list
	 * 
	 * @param list
	 * @return
	 */
	public static List<CriteriaSetVO> cloneArrayList(List<CriteriaSetVO> list) {
		// Builds a new list of new CriteriaSetVO objects filled by copy, so edits to the result do
		// not touch the elements of the source list.
		List<CriteriaSetVO> cloneSQL = new ArrayList<CriteriaSetVO>();
		for (int i = 0; i < list.size(); i++) {
			CriteriaSetVO clone = new CriteriaSetVO();
			clone.copy(list.get(i));
			cloneSQL.add(clone);
		}
		return cloneSQL;

	}

	/**
	 * Select values in table with criteria. The query is build with criteria.
	 * 
	 * @param tableName
	 * @param idColumnName
	 * @param idColumnValues
	 * @param selectedParametersCriteria
	 * @param valuesMeasureCriteria
	 * @param spatiotemporalCriteria
	 * @param connection
	 * @return
	 */
	public static List<Map<String, Object>> selectwithIdAndSTCriteriaAndSelected(String tableName,
			String idColumnName, List<String> idColumnValues, List<String> selectedParametersCriteria,
			List<CriteriaSetVO> valuesMeasureCriteria, List<CriteriaSetVO> spatiotemporalCriteria,
			Connection connection) {

		StringBuffer sql = new StringBuffer();
		boolean hasOneCriterion = false;
		// Values are bound by position in executeQuery. They must be added in the same order as
		// their "?" placeholders appear in sql.
		List<Object> values = new ArrayList<Object>();
		boolean isWhereAdded = false;

		// Write query with criteria : ids, phenomenons, platformCode or
		// spatiotemporal criteria
		sql.append("SELECT " + idColumnName + " FROM \"");
		sql.append(tableName);
		sql.append("\" ");
		// Add id criteria
		if (!idColumnValues.isEmpty()) {

			if (!isWhereAdded) {
				sql.append(" WHERE ");
				isWhereAdded = true;
			}

			sql = getCriteriaInClause(sql, idColumnName, idColumnValues);
			for (int i = 0; i < idColumnValues.size(); i++) {
				values.add(idColumnValues.get(i));
			}
			hasOneCriterion = true;

		}

		// Add other selected parameters
		if (!selectedParametersCriteria.isEmpty()) {
			boolean hasOneParam = false;
			StringBuffer sqlCriteria = new StringBuffer();
			for (int i = 0; i < selectedParametersCriteria.size(); i++) {
				if (isPhenomenon(selectedParametersCriteria.get(i))) {

					if (hasOneParam) {
						sqlCriteria.append(" OR ");
					} else {
						sqlCriteria.append(" ( ");
					}
					sqlCriteria.append(" " + FeatureIndexEntity.phenomenons_columnName);
					String paramName = CodeVO.getCriteriaShortName(selectedParametersCriteria.get(i));
					sqlCriteria.append(" like ? ");
					// LIKE with % on both sides matches substrings. A short name also matches any
					// longer name that contains it.
					values.add("%" + paramName + "%");
					hasOneParam = true;
					hasOneCriterion = true;
				}
			}
			if (hasOneParam) {
				if (!isWhereAdded) {
					sql.append(" WHERE ");
					isWhereAdded = true;
				} else {
					sql.append(" AND ");
				}
				sql.append(sqlCriteria);
				sql.append(") ");
			}
		}

		// Add valuesMeasureCriteria
		if (!valuesMeasureCriteria.isEmpty()) {
			for (int i = 0; i < valuesMeasureCriteria.size(); i++) {
				StringBuffer sqlCriteria = new StringBuffer();
				if (isPlatformCode(valuesMeasureCriteria.get(i))) {
					if (!isWhereAdded) {
						sql.append(" WHERE ");
						isWhereAdded = true;
					} else {
						sql.append(" AND ");
					}
					sqlCriteria.append(" " + FeatureIndexEntity.platformCode_columnName);
					sqlCriteria.append(" like ? ");
					values.add("%" + valuesMeasureCriteria.get(i).getValue() + "%");
					sql.append(sqlCriteria);

					hasOneCriterion = true;

				} else if (isListParam(valuesMeasureCriteria.get(i))) {
					boolean hasOneParam = false;
					// A phenomenon list criterion holds names joined by ";". The names are ORed,
					// and the whole group is ANDed with the other criteria.
					String[] paramNames = valuesMeasureCriteria.get(i).getValue().toString()
							.split(PHENOMENONS_LIST_SEPARATOR);
					for (int j = 0; j < paramNames.length; j++) {
						if (hasOneParam) {
							sqlCriteria.append(" OR ");
						} else {
							sqlCriteria.append(" ( ");
						}
						sqlCriteria.append(" " + FeatureIndexEntity.phenomenons_columnName);
						sqlCriteria.append(" like ? ");
						values.add("%" + paramNames[j] + "%");
						hasOneParam = true;
						hasOneCriterion = true;
					}
					if (hasOneParam) {
						if (!isWhereAdded) {
							sql.append(" WHERE ");
							isWhereAdded = true;
						} else {
							sql.append(" AND ");
						}
						sql.append(sqlCriteria);
						sql.append(") ");
					}
				}

			}
		}

		// Add Spatiotemporal criteria
		if (!spatiotemporalCriteria.isEmpty()) {
			if (!isWhereAdded) {
				sql.append(" WHERE ");
				isWhereAdded = true;
			}
			for (int i = 0; i < spatiotemporalCriteria.size(); i++) {
				CriteriaSetVO criterion = spatiotemporalCriteria.get(i);
				// The WHERE is already in place, so only the AND depends on whether an earlier
				// criterion was written.
				if (hasOneCriterion) {
					sql.append(" AND ");
				}
				String criterionColumnName = criterion.getCriteriaName();
				
				sql.append("(");
				// The maximum depth is compared so that the feature reaches the requested depth
				if(criterionColumnName.equals("ZMAX")){
					if (criterion.getOperator().equals(Operator.EQUAL)) {
						sql.append(" " + criterionColumnName + Operator.GREATER_EQUAL.getSYMBOL() + "? ");
						values.add(criterion.getValue());
					}else if (criterion.getOperator().equals(Operator.LESS) 
							|| criterion.getOperator().equals(Operator.LESS_EQUAL)) {
						sql.append(" " + criterionColumnName + Operator.GREATER_EQUAL.getSYMBOL() + "? ");
						values.add(0);
					}else if (criterion.getOperator().equals(Operator.GREATER) 
							|| criterion.getOperator().equals(Operator.GREATER_EQUAL)) {
						sql.append(" " + criterionColumnName + criterion.getOperator().getSYMBOL() + "? ");
						values.add(criterion.getValue());
					}
				}else {
					if (criterion.getOperator().equals(Operator.EQUAL)) {
						sql.append(" " + criterionColumnName + Operator.EQUAL.getSYMBOL() + "? ");
						values.add(criterion.getValue());
					} else if (criterion.getOperator().equals(Operator.LESS) 
							|| criterion.getOperator().equals(Operator.LESS_EQUAL)) {
						sql.append(" " + criterionColumnName + criterion.getOperator().getSYMBOL() + "? ");
						values.add(criterion.getValue());
					} else if (criterion.getOperator().equals(Operator.GREATER) 
							|| criterion.getOperator().equals(Operator.GREATER_EQUAL)) {
						sql.append(" " + criterionColumnName + criterion.getOperator().getSYMBOL() + "? ");
						values.add(criterion.getValue());
					}
				}
				// Every spatiotemporal test also accepts rows where the column is null, so
				// features without that value are never filtered out.
				sql.append("OR " + criterionColumnName + " is null )");
				hasOneCriterion = true;
			}
		}

		// Rows always come back ordered by ID.
		sql.append(" order by ID");

		List<Map<String, Object>> result = executeQuery(sql.toString(), values, connection);
		return result;
	}

	/**
	 * Return true if param is a Phenomenon
	 * 
	 * @param param
	 * @return
	 */
	public static boolean isPhenomenon(String param) {
		boolean isPhenomenon = false;
		// A phenomenon is a record value type that is not also a spatiotemporal criterion name.
		if (!CodeVO.isSpatioTemporalCriteriaName(param)) {
			if (CodeVO.isRecordValueType(param)) {
				isPhenomenon = true;
			}
		}
		return isPhenomenon;
	}

	/**
	 * Return true if param is a platformCode
	 * 
	 * @param param
	 * @return
	 */
	public static boolean isPlatformCode(CriteriaSetVO param) {

		boolean isPlatformCode = false;
		if (param.getCriteriaName().startsWith("feature.platform_number")) {
			isPlatformCode = true;
		}
		return isPlatformCode;
	}

	/**
	 * Return true if param is a list of params
	 * 
	 * @param param
	 * @return
	 */
	public static boolean isListParam(CriteriaSetVO param) {

		boolean isListParam = false;
		if (param.getCriteriaName().startsWith("feature.phenomenon_list")) {
			isListParam = true;
		}
		return isListParam;
	}

	/**
	 * Add criteria to sql statement.
	 * 
	 * @param sql
	 * @param columnName
	 * @param columnValue
	 * @return
	 */
	private static StringBuffer getCriteriaInClause(StringBuffer sql, String columnName, List<String> columnValue) {
		// An empty list would give "in ( )". The caller only calls this when the list is
		// non-empty.
		sql.append(columnName);
		sql.append(" in (");
		for (int i = 0; i < columnValue.size(); i++) {
			sql.append("?");
			if (i < columnValue.size() - 1) {
				sql.append(",");
			}
		}
		sql.append(" )");
		return sql;
	}

	/**
	 * Return the list of map. Key is the column name.
	 * 
	 * @param sql
	 * @return
	 */
	public List<Map<String, Object>> executeQuery(String sql, Connection connection) {
		return executeQuery(sql, new ArrayList<Object>(),connection);
	}

	/**
	 * Return the list of map. Key is the column name.
	 * 
	 * @param sql
	 * @param values
	 * @return
	 */
	public static List<Map<String, Object>> executeQuery(String sql, List<Object> values,Connection connection) {
		if (logger.isDebugEnabled()) {
			logger.debug("Execution de la requête : " + sql + "; valeurs : " + values);
		}

		List<Map<String, Object>> resu = new ArrayList<Map<String, Object>>();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++) {
				stmt.setObject(i + 1, values.get(i));
			}
			rs = stmt.executeQuery();

			int columnCount = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				// Keys are column names. If two columns share a name, the later one overwrites the
				// earlier.
				Map<String, Object> record = new HashMap<String, Object>();
				for (int i = 1; i <= columnCount; i++) {
					String name = rs.getMetaData().getColumnName(i);
					record.put(name, rs.getObject(i));
				}
				resu.add(record);
			}
		} catch (SQLException e) {
			if (logger.isErrorEnabled()) {
				logger.error(MessagesBU.getString("DatabaseManager.queryError"), e); //$NON-NLS-1$
			}
			throw new StorageUnitSessionException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				if (logger.isErrorEnabled()) {
					logger.error(MessagesBU.getString("DatabaseManager.closeStmtError"), e1); //$NON-NLS-1$
				}
				rs = null;
				stmt = null;
			}

		}
		return resu;

	}

	/**
	 * Return true if the list contains a phenomenon.
	 * 
	 * @param selectedParametersCriteria
	 * @return
	 */
	public static boolean containsPhenomenon(List<String> selectedParametersCriteria) {
		// Returns false for an empty list.
		for (String phenoShortName : selectedParametersCriteria) {
			if (isPhenomenon(phenoShortName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A single value fits when the range [value, value] fits (see isRangeFitsCriteria), so a NaN
	 * value fits no criterion.
	 */
	public static boolean isValueFitsCriteria(String shortName, double value, List<CriteriaSetVO> list) {
		return isRangeFitsCriteria(shortName, new ParameterRangeVO(Double.valueOf(value), Double.valueOf(value)), list);
	}

	public static boolean isRangeFitsCriteria(String shortName, ParameterRangeVO range, List<CriteriaSetVO> list) {
		boolean critOk = true;
		// With no criteria, or no known range for the parameter, nothing is filtered and the
		// feature is kept.
		if (list == null) {
			logger.debug("parameter " + shortName + " criteria list is null");
			return true;
		}
		if (range == null) {
			logger.debug("parameter " + shortName + " range is null");
			return true;
		}
		// A criterion passes when the range could contain a matching value. For a range of
		// [2.0, 18.5], "> 20" fails because the maximum is 18.5, "< 5" passes because the minimum
		// is 2.0, and "= 10" passes because 10 lies inside. The first failing criterion ends the
		// check, and an operator not listed keeps the previous result.
		for (CriteriaSetVO crit : list) {
			if (crit.getOperator().equals(Operator.GREATER)) {
				critOk = (Double) range.getMaxValue() > (Double) crit.getValue();
			} else if (crit.getOperator().equals(Operator.GREATER_EQUAL)) {
				critOk = (Double) range.getMaxValue() >= (Double) crit.getValue();
			} else if (crit.getOperator().equals(Operator.LESS)) {
				critOk = (Double) range.getMinValue() < (Double) crit.getValue();
			} else if (crit.getOperator().equals(Operator.LESS_EQUAL)) {
				critOk = (Double) range.getMinValue() <= (Double) crit.getValue();
			} else if (crit.getOperator().equals(Operator.EQUAL)) {
				critOk = (Double) range.getMinValue() <= (Double) crit.getValue()
						&& (Double) range.getMaxValue() >= (Double) crit.getValue();
			}
			if (critOk == false) {
				break;
			}
		}
		return critOk;
	}

	/**
	 * Returns the given ranges widened by the feature's measures, in a new map. A range already in
	 * the incoming map is copied before it is widened, so the ranges held by the subsetted metadata
	 * do not change unless the returned map is used.
	 */
	public static Map<String, ParameterRangeVO> getTmpsubsettedDataSetMetadataOceanicRanges(AbstractFeature feature,
			Map<String, ParameterRangeVO> oceanicParameterRanges) {
		HashMap<String, ParameterRangeVO> tmp = new HashMap<String, ParameterRangeVO>(oceanicParameterRanges);
		for (String standardName : feature.getPhenomenonsAsMap().keySet()) {
			ParameterRangeVO oceanicRange = oceanicParameterRanges.get(standardName);
			RecordVO oceanicRecord = feature.getMeasures(standardName);
			if (oceanicRange == null) {
				oceanicRange = new ParameterRangeVO();
				oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
				oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
			} else {
				ParameterRangeVO sharedRange = oceanicRange;
				oceanicRange = new ParameterRangeVO();
				oceanicRange.setMinValue(sharedRange.getMinValue());
				oceanicRange.setMaxValue(sharedRange.getMaxValue());
				if (Comparator.isMin(Comparator.minValue(oceanicRecord), oceanicRange.getMinValue())) {
					oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
				}
				if (Comparator.isMax(Comparator.maxValue(oceanicRecord), oceanicRange.getMaxValue())) {
					oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
				}
			}
			tmp.put(standardName, oceanicRange);
		}
		return tmp;
	}

	/**
	 * Adds the feature's phenomena to the subsetted metadata. Any failure, including a stored
	 * phenomenon that is not a CompositePhenomenon, is logged and the update is skipped.
	 */
	public static SubsettedFeatureCollectionMetadataVO updatesubsettedDataSetMetadataPhenomenons(
			SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata, AbstractFeature feature) {
		try {
			Map<String, Phenomenon> currentPhenoMap = subsettedDataSetMetadata.getPhenomenonsAsMap();
			if (currentPhenoMap == null || currentPhenoMap.isEmpty()) {
				subsettedDataSetMetadata.setPhenomenons(new CompositePhenomenon(feature.getPhenomenonsAsMap()));
			} else {
				((CompositePhenomenon) subsettedDataSetMetadata.getPhenomenons()).addPhenomenons(feature.getPhenomenonsAsMap());
			}
		} catch (Exception e) {
			logger.error("error while updating subsettedDataSetMetadata Phenomenons");
		}
		return subsettedDataSetMetadata;
	}

	/**
	 * Widens the X, Y, Z and T ranges of the subsetted metadata, which must all exist, with a kept
	 * profile or point series. A profile's Z bounds enter only when it was read from netCDF, since
	 * only then are they computed from kept levels.
	 */
	public static SubsettedFeatureCollectionMetadataVO updateSpatioTemporalParameterRanges(AbstractFeature feature,
			boolean isNetcdfNeeded, SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata) throws Exception {
		if (feature instanceof OceanotronProfileFeatureVO) {
			OceanotronProfileFeatureVO profile = (OceanotronProfileFeatureVO) feature;
			updateLonLatRanges(subsettedDataSetMetadata, (LonLatPositionImpl) profile.getLocation());
			if (isNetcdfNeeded) {
				updateZrange(subsettedDataSetMetadata, feature.getOptionalMetadataMap().get("z.valid_min"),
						feature.getOptionalMetadataMap().get("z.valid_max"));
			}
			// A profile has a single time, so it is passed as both min and max.
			updateTimeRange(subsettedDataSetMetadata, profile.getTime(), profile.getTime());
		} else if (feature instanceof OceanotronPointSeriesFeatureVO) {
			OceanotronPointSeriesFeatureVO series = (OceanotronPointSeriesFeatureVO) feature;
			updateLonLatRanges(subsettedDataSetMetadata, (LonLatPositionImpl) series.getLocation());
			updateZrange(subsettedDataSetMetadata, series.getZ(), series.getZ());
			updateTimeRange(subsettedDataSetMetadata, Comparator.minDateValue(series.getTimeValues()),
					Comparator.maxDateValue(series.getTimeValues()));
		}
		return subsettedDataSetMetadata;
	}

	private static void updateZrange(SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata, Object featureZMin,
			Object featureZMax) throws Exception {
		if (featureZMin != null) {
			updateRange(subsettedDataSetMetadata, SpatioTemporalAxisNames.Z, featureZMin, featureZMax);
		}
	}

	private static void updateTimeRange(SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata,
			DateTime featureTimeMin, DateTime featureTimeMax) throws Exception {
		ParameterRangeVO spatioTemporalRange = subsettedDataSetMetadata.getSpatioTemporalParameterRanges()
				.get(SpatioTemporalAxisNames.T);
		try {
			// CAUTION : discard the 9999-01-01 placeholder date
			if (featureTimeMin.getMillis() != 253370764800000L) {
				if (Comparator.isMinDate(featureTimeMin, (DateTime) spatioTemporalRange.getMinValue())) {
					spatioTemporalRange.setMinValue(featureTimeMin);
				}
				if (Comparator.isMaxDate(featureTimeMax, (DateTime) spatioTemporalRange.getMaxValue())) {
					spatioTemporalRange.setMaxValue(featureTimeMax);
				}
			}
		} catch (Exception e) {
			logger.error("time error ");
			throw e;
		}
	}

	private static void updateLonLatRanges(SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata,
			LonLatPositionImpl location) throws Exception {
		updateRange(subsettedDataSetMetadata, SpatioTemporalAxisNames.X, location.getLongitude(), location.getLongitude());
		updateRange(subsettedDataSetMetadata, SpatioTemporalAxisNames.Y, location.getLatitude(), location.getLatitude());
	}

	/**
	 * The range of the axis must already exist. Failures are logged and rethrown.
	 */
	private static void updateRange(SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata,
			SpatioTemporalAxisNames axis, Object min, Object max) throws Exception {
		ParameterRangeVO spatioTemporalRange = subsettedDataSetMetadata.getSpatioTemporalParameterRanges().get(axis);
		try {
			if (Comparator.isMin(min, spatioTemporalRange.getMinValue())) {
				spatioTemporalRange.setMinValue(min);
			}
			if (Comparator.isMax(max, spatioTemporalRange.getMaxValue())) {
				spatioTemporalRange.setMaxValue(max);
			}
		} catch (Exception e) {
			logger.error(axis + " range error ");
			throw e;
		}
	}

}
