/*
 * Converts the samples of one ODV station into a vertical profile feature whose coordinate is
 * depth. fillLightMetadata sets the station time from the Gregorian day and day-time data, using a
 * fixed fallback date if that data is unavailable, along with the location and NaN depth-range
 * placeholders. processFeature sets up the accumulators and calls processFeatureLevels, which
 * filters samples by the depth QC flag and the depth criteria. It keeps only samples where some
 * oceanic variable has a value and widens a depth range as it goes. finalizeFeature attaches the
 * depth record, the vertical CRS, the depth bounds and the composite phenomenon; a station with no
 * kept sample yields null.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.converters;

import de.selnerix.odv.ODV;
import de.selnerix.odv.ODVStation;
import de.selnerix.odv.ODVVariable;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.Tools;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers.ODVCollectionReader;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers.ODVProfileCollectionReader;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.SeadatanetException;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionConverter;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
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
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.joda.time.DateTime;
import org.opengis.geometry.DirectPosition;

public class ODVToProfileFeatureVOConverter extends ODVToFeatureVOConverter {

	/**
	 * Declared for this converter; none of the shown methods here write to it.
	 */
	protected static Log logger = LogFactory
			.getLog(ODVToProfileFeatureVOConverter.class);

	public ODVToProfileFeatureVOConverter(ODVCollectionReader reader) {
		super(reader);
	}

	@Override
	protected List<CriteriaSetVO> getFeatureCriteria() {
		// Returns null when there are no depth criteria, which processFeatureLevels reads as "no
		// filtering".
		return getZCriteria();
	}

	@Override
	protected AbstractFeature fillLightMetadata(int stationid, AbstractFeature f)
			throws SeadatanetException {

		// The superclass fills the common metadata first; the profile fields are added on top of
		// it.
		f = super.fillLightMetadata(stationid, f);
		f.setValueClass(OceanotronProfileFeatureVO.class);

		try {
			// set time
			DateTime dateTime = null;
			// Only StorageUnitSessionException triggers the fallback date. Any other error reaches
			// the outer catch and becomes a SeadatanetException.
			try {
				dateTime = Tools.dateTimeFromGregorian(reader
						.getGregorianDayData().getitem(stationid), reader
						.getDayTimeData().getitem(stationid));
			} catch (StorageUnitSessionException e) {
				// may not have day time data.
				// assign a far-future fallback date
				dateTime = new DateTime(253370764800000L);
			}
			((OceanotronProfileFeatureVO) f).setTime(dateTime);
			// set geographical position
			LonLatPosition point = new LonLatPositionImpl(LonLatPositionConverter.convertTo180(reader
					.getLons().getitem(stationid)), reader.getLats().getitem(
					stationid));
			((OceanotronProfileFeatureVO) f)
					.setLocation((DirectPosition) point);

			// depth range not known yet, set to NaN
			f.addToOptionalMetadataMap("z.valid_min", String.valueOf(Double
					.NaN));
			// These placeholders remain "NaN" until finalizeFeature writes the measured depth
			// bounds under the same keys.
			f.addToOptionalMetadataMap("z.valid_max", String.valueOf(Double
					.NaN));

			return f;
		} catch (Exception e) {
			// The cause is not attached to the thrown exception.
			throw new SeadatanetException("error while setting feature metadatas");
		}

	}

	/**
	 * Collects the inherited spatioTemporalCriteria that CodeVO names as z, and stays null if
	 * there are none.
	 */
	private List<CriteriaSetVO> getZCriteria() {
		List<CriteriaSetVO> zCrit = null;
		for (CriteriaSetVO crit : spatioTemporalCriteria) {
			if (CodeVO.isZCriteriaName(crit.getCriteriaName())) {
				if (zCrit == null)
					zCrit = new ArrayList<CriteriaSetVO>();
				zCrit.add(crit);
			}
		}
		return zCrit;
	}

	@Override
	protected AbstractFeature getFeatureType() {
		return new OceanotronProfileFeatureVO();
	}

	@Override
	protected OceanotronProfileFeatureVO processFeature(ODVStation station,
			AbstractFeature f, List<CriteriaSetVO> zCrit)
			throws SeadatanetException {

		// The cast holds because getFeatureType creates an OceanotronProfileFeatureVO.
		OceanotronProfileFeatureVO feature = (OceanotronProfileFeatureVO) f;

		Map<String, Phenomenon> phenomenonsMap = new HashMap<String, Phenomenon>();
		Map<String, String> qFlags = new HashMap<String, String>();
		Map<String, RecordVO> phenomenonsRecordVOs = new HashMap<String, RecordVO>();
		Map<String, List<MeasureVO>> phenomenonsMeasureVOs = new HashMap<String, List<MeasureVO>>();
		List<MeasureVO> zMeasureVOs = new ArrayList<MeasureVO>();
		RecordVO zRecord = new RecordVO();
		// NaN in the first slot means no depth has been seen yet; updateFeatureDepthRanges relies
		// on this.
		Double[] zFeatureRange = {Double.NaN, Double.NaN};

		ODVVariable zVar = ((ODVProfileCollectionReader) reader).getzVar();
		// The reader must be an ODVProfileCollectionReader. qfData may return null, in which case
		// the QC check is skipped.
		String zqFlags = station.qfData(zVar);

		// process feature levels
		zFeatureRange = processFeatureLevels(station, zCrit, phenomenonsMap,
				qFlags, phenomenonsRecordVOs, phenomenonsMeasureVOs,
				zMeasureVOs, zRecord, zFeatureRange, zVar, zqFlags);
		// clean up feature if containing no complying measures
		if (zMeasureVOs.isEmpty()) {
			// A profile with no kept depth is cleaned and null is returned.
			feature.clean();
			feature = null;
		}

		if (feature != null) {
			finalizeFeature(feature, phenomenonsMap, phenomenonsRecordVOs,
					zMeasureVOs, zRecord, zFeatureRange, zVar);
		}

		return feature;
	}

	private void finalizeFeature(OceanotronProfileFeatureVO feature,
			Map<String, Phenomenon> phenomenonsMap,
			Map<String, RecordVO> phenomenonsRecordVOs,
			List<MeasureVO> zMeasureVOs, RecordVO zRecord,
			Double[] zFeatureRange, ODVVariable zVar) {
		// depth record
		zRecord.setMeasureVOs(zMeasureVOs);
		ArrayList<String> standardMetadatasNameList = new ArrayList<String>();
		String qcName = ((ODVProfileCollectionReader) reader).getZQCName();
		standardMetadatasNameList.add(qcName);
		RecordMetadataVO recordMetadataVO = new RecordMetadataVO(reader
				.getVarUnit(zVar), standardMetadatasNameList);
		zRecord.setRecordMetadataVO(recordMetadataVO);
		feature.setZValues(zRecord);
		DefaultVerticalCRS zCoordinateReferenceSystem = (DefaultVerticalCRS) OceanotronCRS
				.VERTICAL_DEPTH();
		feature.setZCoordinateReferenceSystem(zCoordinateReferenceSystem);
		// The bounds come from the clamped running range, so a profile whose depths are all
		// negative reports 0.0 for both.
		feature.addToOptionalMetadataMap("z.valid_min", String
				.valueOf(zFeatureRange[0]));
		feature.addToOptionalMetadataMap("z.valid_max", String
				.valueOf(zFeatureRange[1]));

		// fields for phenomenons
		feature.setRecordVOs(phenomenonsRecordVOs);
		CompositePhenomenon compoPhenom = new CompositePhenomenon();
		compoPhenom.setPhenomenons(phenomenonsMap);
		feature.setPhenomenon(compoPhenom);
	}

	private Double[] processFeatureLevels(ODVStation station,
			List<CriteriaSetVO> zCrit, Map<String, Phenomenon> phenomenonsMap,
			Map<String, String> qFlags,
			Map<String, RecordVO> phenomenonsRecordVOs,
			Map<String, List<MeasureVO>> phenomenonsMeasureVOs,
			List<MeasureVO> zMeasureVOs, RecordVO zRecord,
			Double[] zFeatureRange, ODVVariable zVar, String zqFlags) {
		// smpl indexes both the station values and the one-character-per-sample QC string.
		for (int smpl = 0, sampleCount = station.sampleCount(); smpl < sampleCount; smpl++) {

			double z = station.value(zVar, smpl);
			// skip empty samples
			char zqc = 0;
			// Only the exact ODV missing value counts as missing.
			if (z != ODV.getMissDOUBLE()) {
				// check qc
				if (zqFlags != null) {
					zqc = zqFlags.charAt(smpl);
					// Character.digit turns a flag such as '2' into 2.0 for the allowedQc lookup,
					// and a non-digit into -1.0.
					Double dqc = new Double(Character.digit(zqc, 10));
					if (!allowedQc.contains(dqc))
						z = Double.NaN;
				}
			}
			// no available data
			else {
				// A missing depth becomes NaN, so the validity test below excludes it.
				zqc = zVar.missQfVal();
				z = Double.NaN;
			}
			// Double.equals treats NaN as equal to NaN, which lets this test detect rejected or
			// missing depths.
			Double dz = new Double(z);
			// With zCrit null, every valid depth passes. Otherwise the raw z must fit the depth
			// criteria.
			if ( // if valid (not Nan)...
			!dz.equals(Double.NaN) &&
			// ...and fits z criteria
					(
					// case crit not empty
					zCrit != null
							&& Tools.valueFitsCriteria(Double.valueOf(z),
									zCrit) ||
							// case crit empty
							zCrit == null)) {
				// firstly check if at least one oceanic
				// var some non NaN on
				// this z value
				boolean allNan = true;

				Map<String, MeasureVO> phenomenonsLevelMeasureVOs = new HashMap<String, MeasureVO>();
				Set<String> oceanicVars = reader.getOceanicVars().keySet();
				// The helper returns false once any oceanic variable is non-NaN at this sample;
				// otherwise the whole sample is dropped.
				allNan = processFeatureLevelPhenomenons(station, phenomenonsMap,
						qFlags, phenomenonsRecordVOs, phenomenonsMeasureVOs,
						smpl, allNan, phenomenonsLevelMeasureVOs, oceanicVars);

				if (!allNan) {

					// measure Z
					List<Object> metadataValues = new ArrayList<Object>();

					// fill up qc metadata
					metadataValues.add(Character.valueOf(zqc));

					// The measure keeps the raw z even when it is negative; only the range is
					// clamped.
					MeasureVO zMeasureVO = new MeasureVO(Double.valueOf(z),
							metadataValues, zRecord);
					zMeasureVOs.add(zMeasureVO);
					// time to update zFeatureRange
					zFeatureRange = updateFeatureDepthRanges(z, zFeatureRange);

					// and to add the newly built measureVOs to each oceanic
					// var
					fillFeatureLevelPhenomenons(phenomenonsRecordVOs,
							phenomenonsMeasureVOs, phenomenonsLevelMeasureVOs,
							oceanicVars);
				}
			}
		}
		// The array returned is the same one passed in, updated in place.
		return zFeatureRange;
	}

	/**
	 * Negative depths are clamped to 0 before the comparison. For example, depths -1.5, 10 and 4
	 * give a range of {0,10}.
	 */
	private Double[] updateFeatureDepthRanges(Double depth,
			Double[] zFeatureRange) {
		if (depth < 0)
			depth = 0d;
		if (zFeatureRange[0].equals(Double.NaN)) {
			// range undefined, init with current depth value
			zFeatureRange[0] = depth;
			zFeatureRange[1] = depth;
		} else {
			if (depth < zFeatureRange[0]) {
				zFeatureRange[0] = depth;
			}
			if (depth > zFeatureRange[1]) {
				zFeatureRange[1] = depth;
			}
		}
		return zFeatureRange;
	}

	/**
	 * Matches longitude, latitude and time names but not z, which getFeatureCriteria collects for
	 * per-sample filtering instead.
	 */
	@Override
	protected boolean isSpatioTemporalParameterInCollection(String param) {
		return CodeVO.isLongitudeCriteriaName(param)
				|| CodeVO.isLatitudeCriteriaName(param)
				|| CodeVO.isTimeCriteriaName(param);
	}
}
