package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * Tranformation unit from serie of points to points.
 *
 * Supported parameters :
 *
 * <ul>
 *   <li>POINTS_NUMBER</li>
 * </ul>
 *
 */
public interface PointSeriesToPoint extends StatefulTransformationUnitSession
{

    /**
     * Gets all parameters for the unit transformation.
     * @return the parameters
     */
    public abstract Map<String, String> getParameters()
            throws Exception;

    /**
     * Sets all necessary parameters for the unit transformation.
     * @param parameters the parameters to set
     */
    public abstract void setParameters(final Map<String, String> parameters)
            throws Exception;

    /**
     * Returns current OceanotronPointSeriesFeatureVO to transform.
     * @return the pointSeries
     */
    public abstract OceanotronPointSeriesFeatureVO getPointSeries()
            throws Exception;

    /**
     * Set current OceanotronPointSeriesFeatureVO to transform.
     * @param pointSeries the pointSeries to set
     */
    public abstract void setPointSeries(
            final OceanotronPointSeriesFeatureVO pointSeries)
            throws Exception;

    /**
     * Returns current number of features
     * @return the numberOfFeatures
     */
    public abstract int getNumberOfFeatures()
            throws Exception;

    /**
     * Sets current number of features
     * @param numberOfFeatures the numberOfFeatures to set
     */
    public abstract void setNumberOfFeatures(final int numberOfFeatures)
            throws Exception;

    /**
     * Returns current id of transformed point (current parameter OceanotronPointSeriesFeatureVO to transform)
     * @return the pointIdInFeature
     */
    public abstract int getPointIdInFeature()
            throws Exception;

    /**
     * Sets current id of transformed point
     * @param pointIdInFeature the pointIdInFeature to set
     */
    public abstract void setPointIdInFeature(final int pointIdInFeature)
            throws Exception;

    /**
     * Translates criteria names of the simple query<br>
     * <i>feature.t</i> -&gt; <i>feature.record.t.value</i><br>
     * and <i>feature.attribute.t_metadatareference</i> -&gt; <i>feature.record.t.metadatareference</i>
     *
     * @param simpleQuery the simple Query
     */
    public QueryVO initQuery(QueryVO simpleQuery)
            throws BusinessTransformationException, Exception;

    /**
     * Translates Dataset, modifies DataSetFeatureCollectionMetadataVO for this
     * transformation
     *
     * @param dataSetMetadata the DataSetFeatureCollectionMetadataVO
     * @return the DataSetFeatureCollectionMetadataVO transformed
     */
    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata)
            throws BusinessTransformationException, Exception;

    /**
     * Transforms next feature
     *
     * @param parameters map
     * @param featureResponse response from previous unit
     * @return next feature to transform
     */
    public FeatureResponseVO getNextFeatureFromBusinessUnit(
            Map parameters, FeatureResponseVO featureResponse)
        throws BusinessTransformationException, Exception;

    /**
     * Return SubsettedFeatureCollectionMetadataVO translated.
     *
     * @param subsettedMetadata subsettedMetadata
     * @return the SubsettedFeatureCollectionMetadataVO translated
     */
    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata)
            throws BusinessTransformationException, Exception;
}
