/*
 * Declares a stateful transformation unit with the same shape as PointSeriesToPoint, but it holds
 * an OceanotronProfileFeatureVO as its current feature instead of a point series. A caller sets
 * the parameters, the current profile, a feature count and a point id through the setters. The
 * four operations then cover query translation, dataset and subset metadata, and fetching the next
 * feature. Every member may throw Exception.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

public interface ProfileToPoint extends StatefulTransformationUnitSession
{

    public abstract Map<String, String> getParameters()
            throws Exception;

    public abstract void setParameters(final Map<String, String> parameters)
            throws Exception;

    /**
     * Profile counterpart of getPointSeries. The other accessors and operations match that
     * interface member for member.
     */
    public abstract OceanotronProfileFeatureVO getProfile()
            throws Exception;

    public abstract void setProfile(
            final OceanotronProfileFeatureVO profile)
            throws Exception;

    public abstract int getNumberOfFeatures()
            throws Exception;

    public abstract void setNumberOfFeatures(final int numberOfFeatures)
            throws Exception;

    public abstract int getPointIdInFeature()
            throws Exception;

    public abstract void setPointIdInFeature(final int pointIdInFeature)
            throws Exception;

    public QueryVO initQuery(QueryVO simpleQuery)
            throws BusinessTransformationException, Exception;

    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata)
            throws BusinessTransformationException, Exception;

    /**
     * The parameters argument is a raw Map, separate from the typed map behind getParameters and
     * setParameters.
     */
    public FeatureResponseVO getNextFeatureFromBusinessUnit(
            Map parameters, FeatureResponseVO featureResponse)
        throws BusinessTransformationException, Exception;

    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata)
            throws BusinessTransformationException, Exception;
}
