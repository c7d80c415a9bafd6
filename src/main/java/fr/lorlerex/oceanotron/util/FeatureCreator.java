/*
 * Builds fixed sample features, a sample query and sample collection metadata whose values agree
 * with one another. createProfile, createPointSeries and createTrajectory each build their own
 * axis records, call fillFeature to attach the same id, name and TEMP and PSAL records, then set
 * axis values and CRSs. createSubsettedMetadata and createDataSetMetadata share fillMetadata,
 * whose ranges match the sample values: z 10100 to 10400, TEMP 15.2 to 30.5, PSAL 321 to 324,
 * position 30 and 40. createQuery builds its request paths from the same name constants, so
 * changing a constant changes both the features' metadata names and the query paths.
 */
package fr.lorlerex.oceanotron.util;

import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.FeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronTrajectoryFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.joda.time.DateTime;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.SingleCRS;

/**
 * Methods to create samples of objects used in Oceanotron.
 */
public class FeatureCreator {
	/**
	 * Bare parameter and suffix names that the later constants are built from.
	 */
	public static final String LAT_NAME = "lat";
	public static final String Z_NAME = "z";
	public static final String TEMP_NAME = "TEMP";
	public static final String PSAL_NAME = "PSAL";
	public static final String VALUE_NAME = "value";
	public static final String ADJUSTED_NAME = "adjusted";
	public static final String ADJUSTED_ERROR_NAME = "adjusted_error";
	public static final String QC_NAME = "quality_flag";

	/**
	 * Feature-level path with no "record" segment, giving "feature.lat", unlike the record paths
	 * below.
	 */
	public static final String LAT_REQ = "feature." + LAT_NAME; 
	
	/**
	 * Record value paths follow "feature.record.<name>.value", so Z_REQ is
	 * "feature.record.z.value".
	 */
	public static final String Z_REQ = "feature.record." +Z_NAME+ "." + VALUE_NAME;
	public static final String TEMP_REQ = "feature.record." +TEMP_NAME+ "." + VALUE_NAME;
	public static final String PSAL_REQ = "feature.record." +PSAL_NAME+ "." +VALUE_NAME;
	
	/**
	 * Record metadata names are the parameter name plus a suffix, such as "TEMP.quality_flag".
	 * fillFeature and createDataSetMetadata use them as RecordMetadataVO names.
	 */
	public static final String Z_ADJUSTED_NAME = Z_NAME + "." + ADJUSTED_NAME;
	public static final String Z_ADJUSTED_ERROR_NAME = Z_NAME + "." + ADJUSTED_ERROR_NAME;
	public static final String TEMP_QC_NAME = TEMP_NAME + "." + QC_NAME;
	public static final String TEMP_ADJUSTED_NAME = TEMP_NAME + "." + ADJUSTED_NAME;
	public static final String PSAL_QC_NAME = PSAL_NAME + "." +QC_NAME;
	public static final String PSAL_ADJUSTED_NAME = PSAL_NAME + "." +ADJUSTED_NAME;
	
	/**
	 * Metadata paths carry no ".value" part, so TEMP_QC_REQ is "feature.record.TEMP.quality_flag".
	 */
	public static final String Z_ADJUSTED_REQ = "feature.record."+Z_ADJUSTED_NAME;
	public static final String Z_ADJUSTED_ERROR_REQ = "feature.record."+Z_ADJUSTED_ERROR_NAME;
	public static final String TEMP_QC_REQ = "feature.record." + TEMP_QC_NAME;
	public static final String TEMP_ADJUSTED_REQ = "feature.record." + TEMP_ADJUSTED_NAME;
	public static final String PSAL_QC_REQ = "feature.record." + PSAL_QC_NAME;
	public static final String PSAL_ADJUSTED_REQ = "feature.record."+PSAL_ADJUSTED_NAME;

	/**
	 * Standard names that only createQuery uses, when isCFQuery is true; the sample features
	 * themselves are keyed by TEMP and PSAL.
	 */
	public static final String TEMP_CF_NAME = "sea_water_temperature";
	public static final String PSAL_CF_NAME = "sea_water_salinity";

	/**
	 * TEMP_CF_QC_REQ, for example, becomes "feature.record.sea_water_temperature.quality_flag".
	 */
	public static final String TEMP_CF_REQ = "feature.record."+TEMP_CF_NAME+"."+VALUE_NAME;
	public static final String PSAL_CF_REQ = "feature.record."+PSAL_CF_NAME+"."+VALUE_NAME;
	public static final String TEMP_CF_QC_REQ = "feature.record."+TEMP_CF_NAME+"."+QC_NAME;
	public static final String TEMP_CF_ADJUSTED_REQ = "feature.record."+TEMP_CF_NAME+"."+ADJUSTED_NAME;
	public static final String PSAL_CF_QC_REQ = "feature.record."+PSAL_CF_NAME+"."+QC_NAME;
	public static final String PSAL_CF_ADJUSTED_REQ = "feature.record."+PSAL_CF_NAME+"."+ADJUSTED_NAME;

	/**
	 * Create an {@link OceanotronProfileFeatureVO} object on pressure levels.
	 *
	 * @param isPresProfile not used
	 */
	public static OceanotronProfileFeatureVO createProfile(Boolean isPresProfile){
		// The z metadata names line up by position with the values added next: z.adjusted takes
		// 100.0 and z.adjusted_error takes 10.0.
		List<String> metadataNamesZ = new ArrayList<String>();
		metadataNamesZ.add(Z_ADJUSTED_NAME);
		metadataNamesZ.add(Z_ADJUSTED_ERROR_NAME);
		RecordMetadataVO recordMetadata = new RecordMetadataVO("unitC",metadataNamesZ);
		List<Object> metadatas = new ArrayList<Object>();
		metadatas.add(100d);
		metadatas.add(10d);
		// The instant in milliseconds since the epoch is the same one fillMetadata uses for both
		// ends of the T range.
		DateTime time = new DateTime(1010000000000l);
		LonLatPosition location = new LonLatPositionImpl(30,40);
		RecordVO zValues = new RecordVO(null, recordMetadata);
		List<MeasureVO> measures = new ArrayList<MeasureVO>();
		// Each measure gets its own copy of the metadata list, so editing one measure's metadata
		// leaves the other three alone. All four point back to zValues, and their values 10100 to
		// 10400 fill rangeZ exactly.
		measures.add(new MeasureVO(10100d, new ArrayList<Object>(metadatas), zValues));
		measures.add(new MeasureVO(10200d, new ArrayList<Object>(metadatas), zValues));
		measures.add(new MeasureVO(10300d, new ArrayList<Object>(metadatas), zValues));
		measures.add(new MeasureVO(10400d, new ArrayList<Object>(metadatas), zValues));
		// The record must exist before its measures can reference it, so it is created with null
		// and filled here.
		zValues.setMeasureVOs(measures);
		// The cast throws ClassCastException if VERTICAL_PRES() returns another CRS type.
		DefaultVerticalCRS crs = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_PRES();
		OceanotronProfileFeatureVO profile = new OceanotronProfileFeatureVO();
	  // Gives the profile the same id, name and TEMP and PSAL records as the other sample
	  // features.
	  fillFeature(profile);
		profile.setTime(time);
		// The cast relies on LonLatPositionImpl being a DirectPosition.
		profile.setLocation((DirectPosition) location);
		profile.setZValues(zValues);
		profile.setZCoordinateReferenceSystem(crs);
		return profile;
	}
	
	/**
	 * Create an {@link OceanotronPointSeriesFeatureVO} object.
	 */
	public static OceanotronPointSeriesFeatureVO createPointSeries(){
		// The time record has no metadata names, so each measure gets an empty metadata list. The
		// four instants run from 1010000000000 to 1040000000000 ms, 10000000000 ms apart.
		RecordVO timeValues = new RecordVO(null,new RecordMetadataVO("unitC", new ArrayList<String>()));
		List<MeasureVO> measures = new ArrayList<MeasureVO>();
		measures.add(new MeasureVO((new DateTime(1010000000000l)), new ArrayList<Object>(), timeValues));
		measures.add(new MeasureVO((new DateTime(1020000000000l)), new ArrayList<Object>(), timeValues));
		measures.add(new MeasureVO((new DateTime(1030000000000l)), new ArrayList<Object>(), timeValues));
		measures.add(new MeasureVO((new DateTime(1040000000000l)), new ArrayList<Object>(), timeValues));
		timeValues.setMeasureVOs(measures);
		LonLatPosition location = new LonLatPositionImpl(30,40);
		// One vertical value and one location serve every time step of the series.
		Double z = 10000d;
		DefaultTemporalCRS crs = (DefaultTemporalCRS) OceanotronCRS.TEMPORAL();
		OceanotronPointSeriesFeatureVO pointSeries = new OceanotronPointSeriesFeatureVO();
	  fillFeature(pointSeries);
		pointSeries.setTimeValues(timeValues);
		pointSeries.setLocation((DirectPosition) location);
		pointSeries.setZ(z);
		pointSeries.setTimeCoordinateReferenceSystem(crs);
		return pointSeries;
	}

	/**
	 * Create an {@link OceanotronTrajectoryFeatureVO} object.
	 */
	public static OceanotronTrajectoryFeatureVO createTrajectory(){
		// Three parallel records of four measures each, where index i of the time, location and z
		// records describes the same point. The position steps from (30, 40) to (33, 43), and z
		// follows the profile's 10100 to 10400.
		RecordVO timeValues = new RecordVO(null,new RecordMetadataVO("unitC", new ArrayList<String>()));
		List<MeasureVO> measures = new ArrayList<MeasureVO>();
		measures.add(new MeasureVO((new DateTime(1010000000000l)), new ArrayList<Object>(), timeValues));
		measures.add(new MeasureVO((new DateTime(1020000000000l)), new ArrayList<Object>(), timeValues));
		measures.add(new MeasureVO((new DateTime(1030000000000l)), new ArrayList<Object>(), timeValues));
		measures.add(new MeasureVO((new DateTime(1040000000000l)), new ArrayList<Object>(), timeValues));
		timeValues.setMeasureVOs(measures);
		RecordVO locationValues = new RecordVO(null,new RecordMetadataVO("unitC", new ArrayList<String>()));
		List<MeasureVO> measures2 = new ArrayList<MeasureVO>();
		measures2.add(new MeasureVO((new LonLatPositionImpl(30, 40)), new ArrayList<Object>(), locationValues));
		measures2.add(new MeasureVO((new LonLatPositionImpl(31, 41)), new ArrayList<Object>(), locationValues));
		measures2.add(new MeasureVO((new LonLatPositionImpl(32, 42)), new ArrayList<Object>(), locationValues));
		measures2.add(new MeasureVO((new LonLatPositionImpl(33, 43)), new ArrayList<Object>(), locationValues));
		locationValues.setMeasureVOs(measures2);
		RecordVO zValues = new RecordVO(null,new RecordMetadataVO("unitC", new ArrayList<String>()));
		List<MeasureVO> measures3 = new ArrayList<MeasureVO>();
		measures3.add(new MeasureVO(10100d, new ArrayList<Object>(), zValues));
		measures3.add(new MeasureVO(10200d, new ArrayList<Object>(), zValues));
		measures3.add(new MeasureVO(10300d, new ArrayList<Object>(), zValues));
		measures3.add(new MeasureVO(10400d, new ArrayList<Object>(), zValues));
		zValues.setMeasureVOs(measures3);
		DefaultTemporalCRS timeCrs = (DefaultTemporalCRS) OceanotronCRS.TEMPORAL();
		// The horizontal CRS is kept as SingleCRS with no cast, unlike the time and vertical CRSs.
		SingleCRS locationCrs =  OceanotronCRS.HORIZONTAL();
		
		DefaultVerticalCRS zCrs = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_PRES();
		OceanotronTrajectoryFeatureVO trajectory = new OceanotronTrajectoryFeatureVO();
	  fillFeature(trajectory);
		trajectory.setTimeValues(timeValues);
		trajectory.setLocationValues(locationValues);
		trajectory.setZValues(zValues);
		trajectory.setTimeCoordinateReferenceSystem(timeCrs);
		trajectory.setLocationCoordinateReferenceSystem(locationCrs);
		trajectory.setZCoordinateReferenceSystem(zCrs);
		return trajectory;
	}
	/**
	 * Fill feature with sample data.
	 * @param feature
	 */
	private static void fillFeature(AbstractFeature feature) {

		// The TEMP metadata names line up by position with the string values: TEMP.quality_flag is
		// "1" and TEMP.adjusted is "2".
		List<String> metadataNames = new ArrayList<String>();
		metadataNames.add(TEMP_QC_NAME);
		metadataNames.add(TEMP_ADJUSTED_NAME);
		RecordMetadataVO recordMetadata = new RecordMetadataVO("unitA", metadataNames);
		List<Object> metadatas = new ArrayList<Object>();
		metadatas.add("1");
		metadatas.add("2");
		
		// PSAL pairs in the same way: PSAL.quality_flag is "3" and PSAL.adjusted is "4".
		List<String> metadataNames2 = new ArrayList<String>();
		metadataNames2.add(PSAL_QC_NAME);
		metadataNames2.add(PSAL_ADJUSTED_NAME);
		RecordMetadataVO recordMetadata2 =  new RecordMetadataVO("unitB",metadataNames2);
		List<Object> metadatas2 = new ArrayList<Object>();
		metadatas2.add("3");
		metadatas2.add("4");
		// Both phenomena use the parameter name as both the first and the last argument, with
		// nulls between.
		Phenomenon phenomenon1 = new Phenomenon(TEMP_NAME,null,null,TEMP_NAME); 
		Phenomenon phenomenon2 = new Phenomenon(PSAL_NAME,null,null,PSAL_NAME);
		RecordVO expectedMeasures1 = new RecordVO(null, recordMetadata);
		List<MeasureVO> measures1 = new ArrayList<MeasureVO>();
		// Every measure gets its own copy of metadatas. The TEMP values 15.2 to 30.5 are the
		// bounds set as range2 in fillMetadata.
		measures1.add(new MeasureVO(15.2d, new ArrayList<Object>(metadatas), expectedMeasures1));
		measures1.add(new MeasureVO(20.3d, new ArrayList<Object>(metadatas), expectedMeasures1));
		measures1.add(new MeasureVO(24.4d, new ArrayList<Object>(metadatas), expectedMeasures1));
		measures1.add(new MeasureVO(30.5d, new ArrayList<Object>(metadatas), expectedMeasures1));
		expectedMeasures1.setMeasureVOs(measures1);
		RecordVO expectedMeasures2 = new RecordVO(null, recordMetadata2);
		List<MeasureVO> measures2 = new ArrayList<MeasureVO>();
		// The PSAL values are int literals autoboxed to Integer, while fillMetadata's range3 gives
		// the same bounds as doubles 321 to 324.
		measures2.add(new MeasureVO(321, new ArrayList<Object>(metadatas2), expectedMeasures2));
		measures2.add(new MeasureVO(322, new ArrayList<Object>(metadatas2), expectedMeasures2));
		measures2.add(new MeasureVO(323, new ArrayList<Object>(metadatas2), expectedMeasures2));
		measures2.add(new MeasureVO(324, new ArrayList<Object>(metadatas2), expectedMeasures2));
		expectedMeasures2.setMeasureVOs(measures2);
		feature.setId("1");
		feature.setName("Feature1");
		// The feature gets a fresh empty record map before the two setMeasures calls add the TEMP
		// and PSAL records.
		feature.setRecordVOs(new HashMap<String, RecordVO>());
		feature.setMeasures(phenomenon1, expectedMeasures1);
		feature.setMeasures(phenomenon2, expectedMeasures2);
	}
 
	
	/**
	 * isCFQuery switches only the measure criteria and the TEMP selection to the standard-name
	 * paths; the z and lat paths stay the same. Against the sample profile, the z criteria GREATER
	 * 10000 and LESS_EQUAL 10200 admit 10100 and 10200.
	 */
	public static QueryVO createQuery(Boolean isCFQuery) {
		
		List<CriteriaSetVO> listSpatioTemporalCriteria = new ArrayList<CriteriaSetVO>();
		// The bounds mix an Integer 10000 with a Double 10200d.
		listSpatioTemporalCriteria.add(new CriteriaSetVO("AND", Z_REQ, Operator.GREATER, 10000));
		listSpatioTemporalCriteria.add(new CriteriaSetVO("AND", Z_REQ, Operator.LESS_EQUAL, 10200d));
		// The expected values are the string forms of the 100d and 10d stored as z metadata in
		// createProfile.
		listSpatioTemporalCriteria.add(new CriteriaSetVO("AND", Z_ADJUSTED_REQ, Operator.EQUAL, "100.0"));
		listSpatioTemporalCriteria.add(new CriteriaSetVO("AND", Z_ADJUSTED_ERROR_REQ, Operator.EQUAL, "10.0"));
		listSpatioTemporalCriteria.add(new CriteriaSetVO("AND", LAT_REQ, Operator.GREATER, 20));
		listSpatioTemporalCriteria.add(new CriteriaSetVO("AND", LAT_REQ, Operator.LESS, 30));
		
		List<CriteriaSetVO> listValuesMeasuresCriteria = new ArrayList<CriteriaSetVO>();
		// TEMP GREATER 20 admits the sample values 20.3, 24.4 and 30.5. The QC criterion compares
		// with the Integer 1, while the sample metadata holds the String "1".
		listValuesMeasuresCriteria.add(new CriteriaSetVO("AND",(isCFQuery?TEMP_CF_REQ:TEMP_REQ), Operator.GREATER, 20));
		listValuesMeasuresCriteria.add(new CriteriaSetVO("AND",(isCFQuery?TEMP_CF_QC_REQ:TEMP_QC_REQ), Operator.EQUAL, 1));
		// PSAL adjusted is compared with the Integer 4; the sample metadata stores "4" as a
		// String.
		listValuesMeasuresCriteria.add(new CriteriaSetVO("AND",(isCFQuery?PSAL_CF_ADJUSTED_REQ:PSAL_ADJUSTED_REQ), Operator.EQUAL, 4));

		List<String> listSelectedParametersCriteria = new ArrayList<String>();
		listSelectedParametersCriteria.add(Z_REQ);
		listSelectedParametersCriteria.add((isCFQuery?TEMP_CF_REQ:TEMP_REQ));
		// This selection lacks the "feature." prefix that every other selected path carries.
		listSelectedParametersCriteria.add("NotAValidCriteria");

		// The id criteria list is left empty and passed as QueryVO's first argument.
		List<String> listIdCriteria = new ArrayList<String>();

		QueryVO query = new QueryVO(listIdCriteria, listSelectedParametersCriteria, listSpatioTemporalCriteria,
				listValuesMeasuresCriteria);
		
		return query;
	}

	/**
	 * Create a {@link SubsettedFeatureCollectionMetadataVO} object.
	 *
	 * @param isPresProfile true for Pressure levels, false for Depth
	 */
	public static SubsettedFeatureCollectionMetadataVO createSubsettedMetadata(Boolean isPresProfile){
		// Paging starts at feature id 1 with one feature per page, matching the single feature
		// counted by fillMetadata.
		SubsettedFeatureCollectionMetadataVO subsettedMetadata = new  SubsettedFeatureCollectionMetadataVO();
		fillMetadata(subsettedMetadata, isPresProfile);
		subsettedMetadata.setDataSetName("DataSet1");
		// The setter is called with its name spelled as declared.
		subsettedMetadata.setFirstFeaturetIdInPage(1);
		subsettedMetadata.setNumberOfFeaturesInPage(1);
		return subsettedMetadata;
	}
	
	/**
	 * Create a {@link DataSetFeatureCollectionMetadataVO} object.
	 *
	 * @param isPresProfile true for Pressure levels, false for Depth
	 */
	public static DataSetFeatureCollectionMetadataVO createDataSetMetadata(Boolean isPresProfile){
		DataSetFeatureCollectionMetadataVO dataSetMetadata = new  DataSetFeatureCollectionMetadataVO();
		fillMetadata(dataSetMetadata, isPresProfile);
		Map<String, RecordMetadataVO> recordMetadata = new HashMap<String, RecordMetadataVO>();
		// Keyed by parameter name, with the same units and metadata names that fillFeature gives
		// the TEMP and PSAL records.
		RecordMetadataVO meta1 = new RecordMetadataVO("unitA", new ArrayList<String>(Arrays.asList(TEMP_QC_NAME,TEMP_ADJUSTED_NAME)));		
		RecordMetadataVO meta2 = new RecordMetadataVO("unitB", new ArrayList<String>(Arrays.asList(PSAL_QC_NAME,PSAL_ADJUSTED_NAME)));
		recordMetadata.put(TEMP_NAME, meta1);
		recordMetadata.put(PSAL_NAME, meta2);
		dataSetMetadata.setRecordMetadatas(recordMetadata);
		// Feature-level metadata is given only as a list of names, with no values.
		List<String> featureMetadata = new ArrayList<String>(Arrays.asList("POSITION_QC","PROJECT_NAME"));
		dataSetMetadata.setFeatureMetadatas(featureMetadata);
		return dataSetMetadata;
	}

	/**
	 * Fill sample data to a {@link FeatureCollectionMetadataVO} object.
	 *
	 * @param metadata
	 * @param isPresProfile true for Pressure levels, false for Depth
	 */
	private static void fillMetadata(FeatureCollectionMetadataVO metadata, Boolean isPresProfile) {
		
		// Both phenomena are keyed by their own name inside one composite.
		CompositePhenomenon composite = new CompositePhenomenon();
		Phenomenon phenomenon1 = new Phenomenon(TEMP_NAME,null,null,TEMP_NAME); 
		Phenomenon phenomenon2 = new Phenomenon(PSAL_NAME,null,null,PSAL_NAME);
		Map<String, Phenomenon> phenomenons = new HashMap<String, Phenomenon>();
		phenomenons.put(TEMP_NAME, phenomenon1);
		phenomenons.put(PSAL_NAME, phenomenon2);
		composite.setPhenomenons(phenomenons);
		metadata.setPhenomenons(composite);
		
		Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSs = new HashMap<SpatioTemporalAxisNames, SingleCRS>();
		// isPresProfile chooses only the Z CRS; X, Y and T get none. A null Boolean throws
		// NullPointerException on unboxing.
		if (isPresProfile) {
			spatioTemporalCRSs.put(SpatioTemporalAxisNames.Z, OceanotronCRS.VERTICAL_PRES());
		} else {
			spatioTemporalCRSs.put(SpatioTemporalAxisNames.Z, OceanotronCRS.VERTICAL_DEPTH());
		}
		// Min equals max for X, Y and T because the sample describes one profile at one position
		// and time. Z spans the four levels 10100 to 10400.
		ParameterRangeVO rangeX = new ParameterRangeVO(30d, 30d);
		ParameterRangeVO rangeY = new ParameterRangeVO(40d, 40d);
		ParameterRangeVO rangeZ = new ParameterRangeVO(10100d, 10400d);
		ParameterRangeVO rangeT = new ParameterRangeVO(new DateTime(1010000000000l), new DateTime(1010000000000l));
		Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new HashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
		spatioTemporalRanges.put(SpatioTemporalAxisNames.X, rangeX);
		spatioTemporalRanges.put(SpatioTemporalAxisNames.Y, rangeY);
		spatioTemporalRanges.put(SpatioTemporalAxisNames.Z,rangeZ);
		spatioTemporalRanges.put(SpatioTemporalAxisNames.T,rangeT);
		
		// Oceanic ranges are keyed by parameter name and bound the sample TEMP and PSAL measure
		// values.
		ParameterRangeVO range2 = new ParameterRangeVO(15.2d, 30.5d);
		ParameterRangeVO range3 = new ParameterRangeVO(321d, 324d);
		Map<String,ParameterRangeVO> oceanicRanges = new HashMap<String,ParameterRangeVO>();
		oceanicRanges.put(TEMP_NAME, range2);
		oceanicRanges.put(PSAL_NAME, range3);
		// The feature type stays "Profile" whichever vertical CRS was chosen.
		metadata.setFeatureType("Profile");
		metadata.setThesaurus("ARGO");
		metadata.setQualityProtocol("qualityProtocole");
		metadata.setExternalDocumentation("externalDocumentation");
		metadata.setSpatioTemporalParameterCRSs(spatioTemporalCRSs);
		metadata.setSpatioTemporalParameterRanges(spatioTemporalRanges);
		metadata.setOceanicParameterRanges(oceanicRanges);
		// A raw, empty HashMap is set, so the map has no type parameters.
		metadata.setOptionalMetadataMap(new  HashMap());	
		// One feature, matching the single sample feature the ranges describe.
		metadata.setNumberOfFeatures(1);
	}
}
