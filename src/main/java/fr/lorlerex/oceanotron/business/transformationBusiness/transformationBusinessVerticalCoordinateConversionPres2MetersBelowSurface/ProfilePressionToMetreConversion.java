/*
 * Declares the contract of a stateful transformation unit that holds a string parameters map and a
 * latitude value and takes part in four steps: rewriting the query, passing on data set metadata,
 * transforming each feature delivered by the business unit, and adjusting the subsetted metadata.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * The accessors marked as not business methods only hold configuration; the four remaining methods
 * form the processing steps.
 */
public interface ProfilePressionToMetreConversion
        extends
            StatefulTransformationUnitSession
{
    /**
     * This is NOT a business method
     */
    public Map<String, String> getParameters() throws Exception;

    /**
     * This is NOT a business method
     */
    public void setParameters(Map<String, String> parameters) throws Exception;

    /**
     * This is NOT a business method
     */
    public Double getLat() throws Exception;

    /**
     * This is NOT a business method
     */
    public void setLat(Double lat) throws Exception;

    public QueryVO initQuery(QueryVO simpleQuery)
            throws BusinessTransformationException,
            Exception;

    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata)
            throws BusinessTransformationException,
            Exception;

    /**
     * Receives one feature response at a time together with a raw parameters map and returns the
     * response to pass on.
     */
    public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters,
            FeatureResponseVO featureResponse)
            throws BusinessTransformationException,
            Exception;

    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata)
            throws BusinessTransformationException,
            Exception;
}
