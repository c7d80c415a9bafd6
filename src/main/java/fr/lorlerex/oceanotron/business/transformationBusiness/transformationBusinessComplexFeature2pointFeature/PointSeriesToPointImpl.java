package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

/**
 * Transformation entre PointSeries et PointFeature.
 * 
 * Une PointSeries est transformée en une PointFeature par mesure de temps.
 * Chaque PointFeature reprend la mesure de même rang de chaque record de la
 * PointSeries, ainsi que les métadonnées de temps associées, placées dans
 * l'optional map de la PointFeature.
 *
 */
public class PointSeriesToPointImpl extends PointSeriesToPointBase
{

	private static final long serialVersionUID = 1L;

	/** The logger. */
	private static Log logger = LogFactory.getLog(PointSeriesToPointImpl.class);

	/**
	 * Record axes that become feature attributes of each point. Currently only time ("t").
	 */
	private static final List<String> RECORD_NAMES;
	static 
	{
		List<String> names = new ArrayList<String>();
		names.add("t");
		RECORD_NAMES = Collections.unmodifiableList(names);
	}
	
	/**
	 * For name "t": CRITERIA_TRANS maps "feature.t" to "feature.record.t.value".
	 * CRITERIA_META_TRANS maps the prefix "feature.attribute.t_" to "feature.record.t.", so
	 * "feature.attribute.t_qc" becomes "feature.record.t.qc".
	 */
	private static final Map<String, String> CRITERIA_TRANS;
	private static final Map<String, String> CRITERIA_META_TRANS;
	static
	{
		Map<String, String> trans = new HashMap<String, String>();
		Map<String, String> metaTrans = new HashMap<String, String>();
		for(String name : RECORD_NAMES)
		{
			trans.put("feature."+name, "feature.record."+name+".value"); // valueCriteria
			metaTrans.put("feature.attribute."+name+"_", "feature.record."+name+"."); // recordMetadata
		}
		
		CRITERIA_TRANS = Collections.unmodifiableMap(trans);
		CRITERIA_META_TRANS = Collections.unmodifiableMap(metaTrans);
	}
	
	private static final String POINTS_NUMBER_PARAMETER = "POINTS_NUMBER";
	
	
	/**
	 * Rewrites criteria names in place on the given query and returns that same object. Point ids
	 * are built from series ids, so an id criterion cannot be mapped back and is rejected.
	 */
	@Override
	protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception
	{
		// the "id" criteria isn't supported :
		// TODO may found the real PointSeries Id and trigger query ? 
		for(CriteriaSetVO criteria : simpleQuery.getValuesMeasuresCriteria())
			if("feature.id".equals(criteria.getCriteriaName()))
				throw new BusinessTransformationException(MessagesBU.getString("TransformationUnit.idCriteriaNotSupported"));
		
		// transcode the fields name accroding to RECORD_NAMES
		List<String> projectedCriterias = simpleQuery.getSelectedParametersCriteria();
		// An index loop is used so set() can replace each entry in place. Names with no
		// translation are kept as they are.
		for(int i =0; i<projectedCriterias.size(); i++)
		{
			String newCriteriaName = getTransformedCriteria(projectedCriterias.get(i));
			if(newCriteriaName != null)
			{
				if(logger.isDebugEnabled())
					logger.debug("Transformation du nom du critère : "+projectedCriterias.get(i)+" -> "+newCriteriaName);
				projectedCriterias.set(i, newCriteriaName);
			}
		}

		// Pareil pour les critères
		List<CriteriaSetVO> criterias = simpleQuery.getSpatiotemporalCriteria();
		for(CriteriaSetVO criteria : criterias)
		{
			String newCriteriaName = getTransformedCriteria(criteria.getCriteriaName());
			if(newCriteriaName != null)
			{
				if(logger.isDebugEnabled())
					logger.debug("Transformation du nom du critère : "+criteria.getCriteriaName()+" -> "+newCriteriaName);
				criteria.setCriteriaName(newCriteriaName);
			}		
		}
		
		return simpleQuery;
	}
	
	public void reload(boolean firstLaunch)
	{
	}

	// TODO create a generic algo to do what's done here
	@Override
	protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception
	{
		// With zero features the metadata is returned unchanged.
		if(dataSetMetadata.getNumberOfFeatures().intValue() != 0)
		{
			// calcul du nombre de points à récupérer
			if(getParameters() != null && getParameters().get(POINTS_NUMBER_PARAMETER) != null)
			{
				// POINTS_NUMBER must parse as an int. Otherwise NumberFormatException propagates
				// to the caller.
				Integer numberOfFeatures = Integer.parseInt(getParameters().get(POINTS_NUMBER_PARAMETER));
				if(logger.isDebugEnabled())
					logger.debug("newNumberOfFeatures : "+numberOfFeatures+", numberOfFeatures : "+dataSetMetadata.getNumberOfFeatures());
				dataSetMetadata.setNumberOfFeatures(numberOfFeatures);
			}
			else
			{
				// hypothese numberOfFeatures = numberOfPointSeries
				if(logger.isWarnEnabled())
					logger.warn(MessagesBU.getString("PointSeriesToPointImpl.noParameter",POINTS_NUMBER_PARAMETER));
			}
			
			// Récupération des axes définis dans RECORD_NAMES qui étaient précédemment
			// définis dans les RecordsMetadata
			for(String axisName : RECORD_NAMES)
			{
				// Moves the axis record metadata into the feature metadata list. Names are renamed
				// by transcodeToFeatureMetadata.
				if(dataSetMetadata.getRecordMetadatas().containsKey(axisName))
				{
					RecordMetadataVO recordMetadata = dataSetMetadata.getRecordMetadatas().remove(axisName);
					// Ajouter les métadatas dans la liste des métadatatas du feature
					List<String> featureMetadatas = dataSetMetadata.getFeatureMetadatas();
					List<String> newMetadatas = transcodeToFeatureMetadata(recordMetadata.getMetadataNames());
					featureMetadatas.addAll(newMetadatas);
					dataSetMetadata.setFeatureMetadatas(featureMetadatas);
					if(logger.isDebugEnabled())
						logger.debug("Métadonnées ajoutées à la liste des featureMetadatas : "+newMetadatas);
				}
			}
		}
		
		return dataSetMetadata;
	}

	@Override
	protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
			SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception
	{
		if(logger.isDebugEnabled())
			logger.debug("newNumberOfFeatures : "+getNumberOfFeatures()+", numberOfFeatures : "+subsettedMetadata.getNumberOfFeatures()+", numberOfFeaturesInPage : "+subsettedMetadata.getNumberOfFeaturesInPage());
		// Reports the number of points counted while series were consumed. The counter is then
		// reset to 0, so the next collection starts counting again.
		subsettedMetadata.setNumberOfFeatures(getNumberOfFeatures());
		subsettedMetadata.setNumberOfFeaturesInPage(getNumberOfFeatures());
		setNumberOfFeatures(0);
		return subsettedMetadata;
	}

	/**
	 * Emits one point per call. A non-null incoming feature starts a new series; a null one
	 * continues the stored series. Status is WAITING when neither exists.
	 */
	@Override
	protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
			throws Exception
	{
		// Plus de PointSeriesFeature en cours et pas de nouvelle demandée
		if(featureResponse.getFeature() == null && getPointSeries() == null)
		{
			featureResponse.setStatus(Status.WAITING);
			featureResponse.setFeature(null);
			return featureResponse;
		}

		// Nouvelle PointSeriesFeature : stockage de cette serie dans l'objet de
		// la transformation
		if(featureResponse.getFeature() != null)
		{
			if(!(featureResponse.getFeature() instanceof OceanotronPointSeriesFeatureVO))
			{
				throw new BusinessTransformationException(MessagesBU.getString("PointSeriesToPointImpl.notPointSeries"));
			}
			setPointSeries((OceanotronPointSeriesFeatureVO)featureResponse.getFeature());
			// The point count grows by the number of time steps in each series.
			setNumberOfFeatures(getNumberOfFeatures() + getPointSeries().getTimeValues().getMeasureVOs().size());
			setPointIdInFeature(0);
			if(getPointSeries().getTimeValues().getMeasureVOs().isEmpty())
			{
				setPointSeries(null);
				featureResponse.setStatus(Status.WAITING);
				featureResponse.setFeature(null);
				return featureResponse;
			}
		}
		
		// A series with no time values has been skipped above, so this index is in range.
		MeasureVO time = getPointSeries().getTimeValues().getMeasureVOs().get(getPointIdInFeature());
		// The series id is followed by the step index, e.g. "S" and step 3 give "S3". A null
		// series id gives a null point id.
		String pointId = (getPointSeries().getId() == null) ? null : getPointSeries().getId()+getPointIdInFeature();
		
		if(logger.isDebugEnabled())
			logger.debug("Création PointFeature "+pointId+" : pointSeries="+getPointSeries().getId()+", time="+time.getValue());
		
		// Création d'une point feature à partir des données mémorisées
		OceanotronPointFeatureVO point = new OceanotronPointFeatureVO();
		point.setId(pointId);
		// TODO voir si il n'y a pas un renommage de méta données à faire
		point.setName(getPointSeries().getName());
		point.setDescription(getPointSeries().getDescription());
		point.setPlatformCode(getPointSeries().getPlatformCode());
		point.setPhenomenon(getPointSeries().getPhenomenon());
		point.setLocation(getPointSeries().getLocation());
		
		// time and z associated values
		point.setTime((DateTime)time.getValue()); // time is casted as a DateTime
		point.setZ(getPointSeries().getZ());
		
		point.setValueClass(OceanotronPointFeatureVO.class);
		
		// Récupération des métadatas
		point.putAllToOptionalMetadataMap(getPointSeries().getOptionalMetadataMap());
		
		List<String> metadataNames = getPointSeries().getTimeValues().getRecordMetadataVO().getMetadataNames();
		List<String> newMetadatas = transcodeToFeatureMetadata(metadataNames);
		for(int i = 0; i < newMetadatas.size(); i++)
		{
			// Transcoding keeps list positions, so the metadata value is taken at the position of
			// its name.
			String timeMeta = time.getMetadataValues().get(i).toString();
			point.addToOptionalMetadataMap(newMetadatas.get(i), timeMeta);
		}

		if(logger.isDebugEnabled())
			logger.debug("optionalMetadata : "+point.getOptionalMetadataMap().keySet());
		
		Map<String,RecordVO> records = new HashMap<String,RecordVO>();
		for(Map.Entry<String,RecordVO> e : getPointSeries().getRecordVOs().entrySet())
		{
			RecordVO record = new RecordVO();
			List<MeasureVO> measures = new LinkedList<MeasureVO>();
			// The measure is not copied. Its back-reference is repointed to the new single-measure
			// record.
			MeasureVO measure = e.getValue().getMeasureVOs().get(getPointIdInFeature());
			measure.setRecordVO(record);
			measures.add(measure);
			if(logger.isDebugEnabled())
				logger.debug("Ajout mesure : "+e.getKey()+" -> "+measure.getValue());
			record.setMeasureVOs(measures);
			record.setRecordMetadataVO(e.getValue().getRecordMetadataVO());
			records.put(e.getKey(),record);
		}
		point.setRecordVOs(records);
		
		// Mise a jour de l'objet de la transformation si dernière feature
		if(getPointIdInFeature() == getPointSeries().getTimeValues().getMeasureVOs().size()-1)
		{
			setPointSeries(null);
		}
		else
		{
			setPointIdInFeature(getPointIdInFeature()+1);
		}

		featureResponse.setStatus(Status.OK);
		featureResponse.setFeature(point);
		return featureResponse;
	}

	private String getTransformedCriteria(String criteriaName)
	{
		// An exact match is tried first, then prefix matching, where the first matching prefix
		// wins. Null means no translation, and callers keep the original name.
		String newCriteriaName = CRITERIA_TRANS.get(criteriaName);
		if(newCriteriaName == null)
		{
			for(String keyTrans : CRITERIA_META_TRANS.keySet())
			{
				if(criteriaName.startsWith(keyTrans))
				{
					String endName = criteriaName.substring(keyTrans.length());
					newCriteriaName = CRITERIA_META_TRANS.get(keyTrans)+endName;
					return newCriteriaName;
				}
			}
		}
		return newCriteriaName;
	}
	
	private List<String> transcodeToFeatureMetadata(List<String> recordMetadata)
	{
		List<String> resu = new ArrayList<String>();
		for(String name : recordMetadata)
		{
			// Only the first dot is replaced. For example, "a.b.c" becomes "a_b.c".
			resu.add(name.replaceFirst("\\.", "_"));
		}
		return resu;
	}
}
