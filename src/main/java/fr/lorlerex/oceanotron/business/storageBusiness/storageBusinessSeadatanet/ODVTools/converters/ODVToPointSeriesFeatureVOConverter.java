/*
 * Converts the samples of one ODV station into a point-series feature whose coordinate is time.
 * fillLightMetadata first sets the location, a NaN z and NaN placeholders for the time range.
 * processFeature then creates per-station accumulators and hands them to processFeatureLevels,
 * which walks the samples and filters each one by its time QC flag and the time criteria. A sample
 * is kept only if at least one oceanic variable has a value there. If any sample is kept,
 * finalizeFeature attaches the time record, the temporal CRS, the real time bounds and the
 * composite phenomenon.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.converters;

import de.selnerix.odv.ODV;
import de.selnerix.odv.ODVStation;
import de.selnerix.odv.ODVVariable;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.Tools;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers.ODVCollectionReader;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers.ODVPointSeriesCollectionReader;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.SeadatanetException;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionConverter;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.joda.time.DateTime;
import org.opengis.geometry.DirectPosition;

/**
 * Define a specific mecanism to read a collection of featureVO in a odv
 * containing Feature of type PointSeries.
 */
public class ODVToPointSeriesFeatureVOConverter extends
		ODVToFeatureVOConverter {

	/**
	 * Used by processTCriteria to log the original error message before it throws its own
	 * exception.
	 */
	protected static Log logger = LogFactory
			.getLog(ODVToPointSeriesFeatureVOConverter.class);

	public ODVToPointSeriesFeatureVOConverter(ODVCollectionReader reader) {
		super(reader);
	}

	/**
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.converters.ODVToFeatureVOConverter#getFeatureCriteria()
	 */
	@Override
	protected List<CriteriaSetVO> getFeatureCriteria() {
		// Returns null, not an empty list, when no time criteria exist; processFeatureLevels reads
		// null as "no filtering".
		return getTCriteria();
	}

	/**
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.converters.ODVToFeatureVOConverter#getFeatureType()
	 */
	@Override
	protected AbstractFeature getFeatureType() {
		return new OceanotronPointSeriesFeatureVO();
	}

	/**
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.converters.ODVToFeatureVOConverter#processFeature(de.selnerix.odv.ODVStation,
	 *      fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature,
	 *      java.util.List)
	 */
	@Override
	protected AbstractFeature processFeature(ODVStation station,
			AbstractFeature f, List<CriteriaSetVO> crit)
			throws SeadatanetException {

		// The cast holds because getFeatureType creates an OceanotronPointSeriesFeatureVO.
		OceanotronPointSeriesFeatureVO feature = (OceanotronPointSeriesFeatureVO) f;

		// These accumulators are shared with the inherited helpers and grow across all samples of
		// this station; the phenomenon maps are keyed by oceanic variable name.
		Map<String, Phenomenon> phenomenonsMap = new HashMap<String, Phenomenon>();
		Map<String, String> qFlags = new HashMap<String, String>();
		Map<String, RecordVO> phenomenonsRecordVOs = new HashMap<String, RecordVO>();
		Map<String, List<MeasureVO>> phenomenonsMeasureVOs = new HashMap<String, List<MeasureVO>>();
		List<MeasureVO> tMeasureVOs = new ArrayList<MeasureVO>();
		RecordVO tRecord = new RecordVO();

		// The reader must be an ODVPointSeriesCollectionReader. qfData may return null, which
		// processFeatureLevels handles by skipping the QC check.
		ODVVariable tVar = ((ODVPointSeriesCollectionReader) reader).gettVar();
		String tqFlags = station.qfData(tVar);

		processFeatureLevels(station, crit, phenomenonsMap, qFlags,
				phenomenonsRecordVOs, phenomenonsMeasureVOs, tMeasureVOs,
				tRecord, tVar, tqFlags);

		// A station with no kept sample is cleaned and returned as null rather than as an empty
		// feature.
		if (tMeasureVOs.isEmpty()) {
			feature.clean();
			feature = null;
		}

		if (feature != null) {
			finalizeFeature(feature, phenomenonsMap, phenomenonsRecordVOs,
					tMeasureVOs, tRecord);
		}

		return feature;
	}

	private void finalizeFeature(OceanotronPointSeriesFeatureVO feature,
			Map<String, Phenomenon> phenomenonsMap,
			Map<String, RecordVO> phenomenonsRecordVOs,
			List<MeasureVO> tMeasureVOs, RecordVO tRecord) {
		// t record
		tRecord.setMeasureVOs(tMeasureVOs);
		// The QC name is the single metadata name, matching the single QC character that each time
		// MeasureVO carries.
		ArrayList<String> standardMetadatasNameList = new ArrayList<String>();
		String qcName = ((ODVPointSeriesCollectionReader) reader).getTQCName();
		standardMetadatasNameList.add(qcName);
		RecordMetadataVO recordMetadataVO = new RecordMetadataVO(reader
				.getVarUnit(((ODVPointSeriesCollectionReader) reader)
						.gettVar()), standardMetadatasNameList);
		tRecord.setRecordMetadataVO(recordMetadataVO);

		feature.setTimeValues(tRecord);
		DefaultTemporalCRS tCoordinateReferenceSystem = (DefaultTemporalCRS) OceanotronCRS
				.TEMPORAL();
		feature.setTimeCoordinateReferenceSystem(tCoordinateReferenceSystem);
		// The time bounds are epoch milliseconds of the earliest and latest kept times. They are
		// written under the same keys as the NaN placeholders set in fillLightMetadata.
		feature.addToOptionalMetadataMap("t.valid_min", String
				.valueOf(Comparator.minDateValue(feature.getTimeValues())
						.getMillis()));
		feature.addToOptionalMetadataMap("t.valid_max", String
				.valueOf(Comparator.maxDateValue(feature.getTimeValues())
						.getMillis()));

		// fields for phenomenons
		feature.setRecordVOs(phenomenonsRecordVOs);
		// Each oceanic variable's phenomenon is gathered into one composite phenomenon on the
		// feature.
		CompositePhenomenon compoPhenom = new CompositePhenomenon();
		compoPhenom.setPhenomenons(phenomenonsMap);
		feature.setPhenomenon(compoPhenom);
	}

	private void processFeatureLevels(ODVStation station,
			List<CriteriaSetVO> crit, Map<String, Phenomenon> phenomenonsMap,
			Map<String, String> qFlags,
			Map<String, RecordVO> phenomenonsRecordVOs,
			Map<String, List<MeasureVO>> phenomenonsMeasureVOs,
			List<MeasureVO> tMeasureVOs, RecordVO tRecord, ODVVariable tVar,
			String tqFlags) {
		// sampleCount is read once. smpl indexes both the station values and the QC flag string.
		for (int smpl = 0, sampleCount = station.sampleCount(); smpl < sampleCount; smpl++) {

			double t = station.value(tVar, smpl);
			// skip empty samples, check QC
			DateTime datetime = null;
			char tqc = 0;
			// The missing-value sentinel is compared exactly, so only the exact ODV missing value
			// counts as missing.
			if (t != ODV.getMissDOUBLE()) {
				// The datetime is decoded before the QC check. If QC rejects the sample, t becomes
				// NaN and the sample is dropped below even though datetime is set.
				datetime = Tools.decimalYearsToDateTime(t);
				if (tqFlags != null) {
					// The QC string holds one character per sample. Character.digit maps '1' to
					// 1.0, which is then looked up in allowedQc; a non-digit flag such as 'A' maps
					// to -1.0.
					tqc = tqFlags.charAt(smpl);
					Double dqc = new Double(Character.digit(tqc, 10));
					if (!allowedQc.contains(dqc))
						t = Double.NaN;
				}
			}
			// no available data
			else {
				// For a missing time, t is set to NaN, so the sample is excluded by the validity
				// test that follows.
				tqc = tVar.missQfVal();
				t = Double.NaN;
			}
			// Double.equals compares bit patterns, so NaN equals NaN here, whereas the primitive
			// == would be false.
			Double dt = new Double(t);
			// With crit null, every valid time passes. Otherwise the decoded datetime must satisfy
			// Tools.valueFitsCriteria against the time criteria.
			if ( // if valid (not Nan)...
			!dt.equals(Double.NaN) &&
			// ...and fits IF criteria
					(
					// case crit not empty
					crit != null
							&& Tools.valueFitsCriteria(datetime, crit) ||
							// case crit empty
							crit == null)) {
				// firstly check if at least one oceanic
				// var some non NaN on this
				// t value
				boolean allNan = true;

				Map<String, MeasureVO> phenomenonsLevelMeasureVOs = new HashMap<String, MeasureVO>();
				Set<String> oceanicVars = reader.getOceanicVars().keySet();
				// The helper fills this sample's measure for each oceanic variable and returns
				// false as soon as any variable is non-NaN; allNan is passed in as true.
				allNan = processFeatureLevelPhenomenons(station, phenomenonsMap,
						qFlags, phenomenonsRecordVOs, phenomenonsMeasureVOs,
						smpl, allNan, phenomenonsLevelMeasureVOs, oceanicVars);

				// Adding the time measure and the variable measures under the same condition keeps
				// the time record and the per-variable lists growing at the same samples.
				if (!allNan) {
					// measure t
					List<Object> metadataValues = new ArrayList<Object>();

					// fill up qc metadata
					metadataValues.add(Character.valueOf(tqc));

					// The metadata list holds only the time QC character.
					MeasureVO tMeasureVO = new MeasureVO(datetime,
							metadataValues, tRecord);
					tMeasureVOs.add(tMeasureVO);

					// time to add the newly built
					// measureVOs to each
					// oceanic var
					fillFeatureLevelPhenomenons(phenomenonsRecordVOs,
							phenomenonsMeasureVOs, phenomenonsLevelMeasureVOs,
							oceanicVars);
				}
			}
		}
	}

	/**
	 * Set feature time values.
	 * 
	 * @param station
	 * @param feature
	 * @return feature
	 * @throws SeadatanetException
	 */
	private OceanotronPointSeriesFeatureVO processTCriteria(
			ODVStation station, OceanotronPointSeriesFeatureVO feature,
			List<CriteriaSetVO> tCrit) throws SeadatanetException {
		// Every sample is kept here: missing times become NaN measures, so positions stay aligned.
		// Only the time criteria can drop a sample. compliantLevelList is an inherited field and
		// is reset on each call.
		List<MeasureVO> measureVOs = new ArrayList<MeasureVO>();
		compliantLevelList = new ArrayList<Integer>();
		try {
			RecordVO tRecord = new RecordVO();
			ODVVariable tVar = ((ODVPointSeriesCollectionReader) reader)
					.gettVar();
			String qFlags = station.qfData(tVar);
			// Unlike processFeatureLevels, the QC flag is recorded but not checked against
			// allowedQc.
			for (int smpl = 0; smpl < station.sampleCount(); smpl++) {
				List<Object> metadataValues = new ArrayList<Object>();
				double t = station.value(tVar, smpl);
				char qc = 0;
				if (t != ODV.getMissDOUBLE()) {
					if (qFlags != null)
						qc = qFlags.charAt(smpl);
					// fill up qc metadata
					metadataValues.add(Character.valueOf(qc));
					DateTime dateTime = Tools.decimalYearsToDateTime(t);
					// A null tCrit accepts every non-missing time.
					if (tCrit != null) {
						if (Tools.valueFitsCriteria(dateTime, tCrit)) {
							MeasureVO measureVO = new MeasureVO(dateTime,
									metadataValues, tRecord);
							measureVOs.add(measureVO);
							compliantLevelList.add(smpl);
						}
					} else {
						MeasureVO measureVO = new MeasureVO(dateTime,
								metadataValues, tRecord);
						measureVOs.add(measureVO);
						compliantLevelList.add(smpl);
					}
				}
				// add empty time measures to keep positions consistent
				// between value records and related phenomenon measures
				else {
					qc = tVar.missQfVal();
					// fill up qc metadata
					metadataValues.add(Character.valueOf(qc));
					MeasureVO measureVO = new MeasureVO(Double.valueOf(Double
							.NaN), metadataValues, tRecord);
					measureVOs.add(measureVO);
					compliantLevelList.add(smpl);
				}
			}
			// clean up feature if containing no complying measures
			if (compliantLevelList.isEmpty()) {
				feature.clean();
				feature = null;
			}
			if (feature != null) {
				// t record
				tRecord.setMeasureVOs(measureVOs);
				ArrayList<String> standardMetadatasNameList = new ArrayList<String>();
				String qcName = ((ODVPointSeriesCollectionReader) reader)
						.getTQCName();
				standardMetadatasNameList.add(qcName);
				RecordMetadataVO recordMetadataVO = new RecordMetadataVO(reader
						.getVarUnit(((ODVPointSeriesCollectionReader) reader)
								.gettVar()), standardMetadatasNameList);
				tRecord.setRecordMetadataVO(recordMetadataVO);
				feature.setTimeValues(tRecord);
				DefaultTemporalCRS tCoordinateReferenceSystem = (DefaultTemporalCRS) OceanotronCRS
						.TEMPORAL();
				feature
						.setTimeCoordinateReferenceSystem(tCoordinateReferenceSystem);
				feature.addToOptionalMetadataMap("t.valid_min", String
						.valueOf(Comparator.minDateValue(
								feature.getTimeValues()).getMillis()));
				feature.addToOptionalMetadataMap("t.valid_max", String
						.valueOf(Comparator.maxDateValue(
								feature.getTimeValues()).getMillis()));
			}
			return feature;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SeadatanetException(
					"error while setting feature t values");
		}
	}

	/**
	 * A NaN lower bound marks an undefined range, and the array is changed in place. For example,
	 * {NaN,NaN} with t=5 becomes {5,5}, and t=3 then gives {3,5}.
	 */
	private Double[] updateFeatureTimeRanges(Double t, Double[] tFeatureRange) {
		if (tFeatureRange[0].equals(Double.NaN)) {
			// range undefined, init with current t value
			tFeatureRange[0] = t;
			tFeatureRange[1] = t;
		} else {
			if (t < tFeatureRange[0]) {
				tFeatureRange[0] = t;
			}
			if (t > tFeatureRange[1]) {
				tFeatureRange[1] = t;
			}
		}
		return tFeatureRange;
	}

	/**
	 * Collects the inherited spatioTemporalCriteria whose name CodeVO treats as time, and stays
	 * null if there are none.
	 */
	private List<CriteriaSetVO> getTCriteria() {
		List<CriteriaSetVO> tCrit = null;
		for (CriteriaSetVO crit : spatioTemporalCriteria) {
			if (CodeVO.isTimeCriteriaName(crit.getCriteriaName())) {
				if (tCrit == null)
					tCrit = new ArrayList<CriteriaSetVO>();
				tCrit.add(crit);
			}
		}
		return tCrit;
	}

	/**
	 * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.converters.ODVToFeatureVOConverter#fillLightMetadata(int,
	 *      fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature)
	 */
	@Override
	protected AbstractFeature fillLightMetadata(int stationid, AbstractFeature f)
			throws SeadatanetException {

		// The superclass fills the common metadata first; the point-series fields are layered on
		// top of it.
		f = super.fillLightMetadata(stationid, f);
		f.setValueClass(OceanotronPointSeriesFeatureVO.class);

		// Any failure while reading positions or casting is replaced by a SeadatanetException
		// without the cause.
		try {
			// set z to Nan
			((OceanotronPointSeriesFeatureVO) f).setZ(Double.NaN);

			// set geographical position
			LonLatPosition point = new LonLatPositionImpl(LonLatPositionConverter.convertTo180(reader
					.getLons().getitem(stationid)), reader.getLats().getitem(
					stationid));
			((OceanotronPointSeriesFeatureVO) f)
					.setLocation((DirectPosition) point);

			// time range not known yet, set to NaN
			f.addToOptionalMetadataMap("t.valid_min", String.valueOf(Double
					.NaN));
			f.addToOptionalMetadataMap("t.valid_max", String.valueOf(Double
					.NaN));

			return f;
		} catch (Exception e) {
			throw new SeadatanetException("error while setting feature metadatas");
		}

	}

	/**
	 * Matches longitude, latitude and z names but not time, which getFeatureCriteria collects for
	 * per-sample filtering instead.
	 */
	@Override
	protected boolean isSpatioTemporalParameterInCollection(String param) {
		return CodeVO.isLongitudeCriteriaName(param)
				|| CodeVO.isLatitudeCriteriaName(param)
				|| CodeVO.isZCriteriaName(param);
	}
}
