/*
 * Splits profiles into points for a chain of transformation units. initQuery rewrites the criteria
 * from point terms into profile record terms. getDataSetFeaturesCollectionMetadatas swaps in the
 * configured point count and moves z metadata to feature level. getNextFeatureFromBusinessUnit is
 * called repeatedly, and it shares the fields profile, pointIdInFeature and numberOfFeatures
 * between calls. getSubsettedFeaturesCollectionMetadatas reports numberOfFeatures and then resets
 * it, so it only gives the full count after every profile has been consumed.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSessionImpl;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transformation from profile to points, on PointSeriesToPointImpl's model: each profile gives
 * one point per z level, carrying the measures of that level and the z metadata in its optional
 * metadata map. The profile is kept between calls and returned point by point.
 */
public class ProfileToPointImpl extends StatefulTransformationUnitSessionImpl implements ProfileToPoint
{
    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(ProfileToPointImpl.class);

    private static final String POINTS_NUMBER_PARAMETER = "POINTS_NUMBER";

    /**
     * Non-null only while the current profile still has levels to emit; it is set back to null
     * after its last point or when it has no z values.
     */
    private OceanotronProfileFeatureVO profile;

    /**
     * Adds up the z levels of every profile received, whether or not their points have been
     * emitted yet; getSubsettedFeaturesCollectionMetadatas reads it and resets it.
     */
    private int numberOfFeatures;

    /**
     * Index of the next z level to emit; it is reset to 0 for each new profile.
     */
    private int pointIdInFeature;

    public OceanotronProfileFeatureVO getProfile()
    {
        return profile;
    }

    public void setProfile(OceanotronProfileFeatureVO profile)
    {
        this.profile = profile;
    }

    public int getNumberOfFeatures()
    {
        return numberOfFeatures;
    }

    public void setNumberOfFeatures(int numberOfFeatures)
    {
        this.numberOfFeatures = numberOfFeatures;
    }

    public int getPointIdInFeature()
    {
        return pointIdInFeature;
    }

    public void setPointIdInFeature(int pointIdInFeature)
    {
        this.pointIdInFeature = pointIdInFeature;
    }

    /**
     * Keeps no caches, so there is nothing to reload.
     */
    public void reload(boolean firstLaunch)
    {
    }

    /**
     * Point ids are built from profile ids, so an id criterion is rejected. "feature.z" becomes
     * "feature.record.z.value" and "feature.attribute.z_X" becomes "feature.record.z.X".
     */
    public QueryVO initQuery(QueryVO simpleQuery) throws Exception
    {
        // Only the value criteria are checked for feature.id; spatiotemporal criteria names are
        // rewritten below without that check.
        for (CriteriaSetVO criteria : simpleQuery.getValuesMeasuresCriteria())
            if ("feature.id".equals(criteria.getCriteriaName()))
                throw new BusinessTransformationException(MessagesBU.getString("TransformationUnit.idCriteriaNotSupported"));
        // The list is rewritten in place, so the caller's QueryVO is changed, and that same
        // instance is returned.
        List<String> projectedCriterias = simpleQuery.getSelectedParametersCriteria();
        for (int i = 0; i < projectedCriterias.size(); i++)
            projectedCriterias.set(i, getTransformedCriteria(projectedCriterias.get(i)));
        for (CriteriaSetVO criteria : simpleQuery.getSpatiotemporalCriteria())
            criteria.setCriteriaName(getTransformedCriteria(criteria.getCriteriaName()));
        return simpleQuery;
    }

    /**
     * POINTS_NUMBER gives the number of points announced; the z record metadata become feature
     * metadata.
     */
    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata)
    {
        // A dataset announcing zero features is returned untouched, with its z record metadata
        // still in place. A POINTS_NUMBER that is not an integer makes parseInt throw
        // NumberFormatException.
        if (dataSetMetadata.getNumberOfFeatures().intValue() != 0)
        {
            if (getParameters() != null && getParameters().get(POINTS_NUMBER_PARAMETER) != null)
                dataSetMetadata.setNumberOfFeatures(Integer.parseInt(getParameters().get(POINTS_NUMBER_PARAMETER)));
            else if (logger.isWarnEnabled())
                logger.warn(MessagesBU.getString("ProfileToPointImpl.noParameter", POINTS_NUMBER_PARAMETER));
            // Removing z from the record metadata means it is no longer listed as a record, only
            // as feature metadata.
            RecordMetadataVO zMetadata = dataSetMetadata.getRecordMetadatas().remove("z");
            if (zMetadata != null)
                dataSetMetadata.getFeatureMetadatas().addAll(transcodeToFeatureMetadata(zMetadata.getMetadataNames()));
        }
        return dataSetMetadata;
    }

    /**
     * Emits one point per call. A non-null incoming feature starts a new profile; a null one
     * continues the stored profile. Status is WAITING when neither exists.
     */
    public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws Exception
    {
        if (featureResponse.getFeature() == null && profile == null)
        {
            featureResponse.setStatus(Status.WAITING);
            return featureResponse;
        }
        if (featureResponse.getFeature() != null)
        {
            if (!(featureResponse.getFeature() instanceof OceanotronProfileFeatureVO))
                throw new BusinessTransformationException(MessagesBU.getString("ProfileToPointImpl.notProfile"));
            profile = (OceanotronProfileFeatureVO) featureResponse.getFeature();
            // The count is added before the emptiness test, so a profile without z values adds 0
            // and yields no point.
            numberOfFeatures += profile.getZValues() == null ? 0 : profile.getZValues().getMeasureVOs().size();
            pointIdInFeature = 0;
            // Clearing the feature with WAITING status lets the chain fetch the next profile
            // instead of forwarding this one.
            if (profile.getZValues() == null || profile.getZValues().getMeasureVOs().isEmpty())
            {
                profile = null;
                featureResponse.setFeature(null);
                featureResponse.setStatus(Status.WAITING);
                return featureResponse;
            }
        }
        // Every record of the profile is read at this same index, so each record must have at
        // least as many measures as there are z levels.
        MeasureVO z = profile.getZValues().getMeasureVOs().get(pointIdInFeature);

        OceanotronPointFeatureVO point = new OceanotronPointFeatureVO();
        // The point id is derived from the profile id and the level index; this is why initQuery
        // refuses id criteria.
        point.setId(profile.getId() == null ? null : profile.getId() + pointIdInFeature);
        point.setName(profile.getName());
        point.setDescription(profile.getDescription());
        point.setPlatformCode(profile.getPlatformCode());
        point.setPhenomenon(profile.getPhenomenon());
        point.setLocation(profile.getLocation());
        point.setTime(profile.getTime());
        // The cast requires z measures to hold Double values; any other type throws
        // ClassCastException.
        point.setZ((Double) z.getValue());
        point.setValueClass(OceanotronPointFeatureVO.class);
        // The profile's own metadata comes first. Then each z metadata name, renamed as below, is
        // paired by index with the z measure's metadata value, turned into text.
        point.putAllToOptionalMetadataMap(profile.getOptionalMetadataMap());
        List<String> zMetadatas = transcodeToFeatureMetadata(profile.getZValues().getRecordMetadataVO().getMetadataNames());
        for (int i = 0; i < zMetadatas.size(); i++)
            point.addToOptionalMetadataMap(zMetadatas.get(i), String.valueOf(z.getMetadataValues().get(i)));

        // Each record keeps a single measure, the one at this level. The measure object is moved
        // rather than copied, so its record link now points at the point's new record, which
        // shares the original record metadata.
        Map<String, RecordVO> records = new HashMap<String, RecordVO>();
        for (Map.Entry<String, RecordVO> e : profile.getRecordVOs().entrySet())
        {
            List<MeasureVO> measures = new LinkedList<MeasureVO>();
            RecordVO record = new RecordVO(measures, e.getValue().getRecordMetadataVO());
            MeasureVO measure = e.getValue().getMeasureVOs().get(pointIdInFeature);
            measure.setRecordVO(record);
            measures.add(measure);
            records.put(e.getKey(), record);
        }
        point.setRecordVOs(records);

        // With 3 levels, the calls emit indices 0, 1 and 2; the third call clears profile, so the
        // next call with no incoming feature answers WAITING.
        if (pointIdInFeature == profile.getZValues().getMeasureVOs().size() - 1)
            profile = null;
        else
            pointIdInFeature++;

        featureResponse.setStatus(Status.OK);
        featureResponse.setFeature(point);
        return featureResponse;
    }

    /**
     * Reports the number of points counted while profiles were consumed, then resets the count.
     */
    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata)
    {
        // Both the total and the page count get the same value, because this unit does no paging.
        subsettedMetadata.setNumberOfFeatures(numberOfFeatures);
        subsettedMetadata.setNumberOfFeaturesInPage(numberOfFeatures);
        numberOfFeatures = 0;
        return subsettedMetadata;
    }

    /**
     * For example, "feature.attribute.z_qc" becomes "feature.record.z.qc"; names that match
     * neither form pass through unchanged.
     */
    private static String getTransformedCriteria(String criteriaName)
    {
        if ("feature.z".equals(criteriaName))
            return "feature.record.z.value";
        return criteriaName.startsWith("feature.attribute.z_")
                ? "feature.record.z." + criteriaName.substring("feature.attribute.z_".length()) : criteriaName;
    }

    /**
     * Only the first dot is replaced, since the dot is escaped as a regex literal: "z.qc.flag"
     * gives "z_qc.flag".
     */
    private static List<String> transcodeToFeatureMetadata(List<String> recordMetadata)
    {
        List<String> resu = new ArrayList<String>();
        for (String name : recordMetadata)
            resu.add(name.replaceFirst("\\.", "_"));
        return resu;
    }
}
