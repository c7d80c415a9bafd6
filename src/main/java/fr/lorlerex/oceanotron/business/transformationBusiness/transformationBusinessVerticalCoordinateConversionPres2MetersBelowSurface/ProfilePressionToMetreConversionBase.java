/*
 * Abstract base that implements the conversion contract by storing the parameters map and latitude
 * in plain fields and routing each of the four steps to a protected handle method that subclasses
 * supply. Every public step wraps its handler in the same way. A BusinessTransformationException
 * propagates unchanged. Any other Throwable, errors included, is rethrown as a
 * ProfilePressionToMetreConversionException whose message names the operation and whose cause is
 * the original.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSessionImpl;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

public abstract class ProfilePressionToMetreConversionBase
        extends
            StatefulTransformationUnitSessionImpl
        implements
            ProfilePressionToMetreConversion
{
    /**
     * Configuration set by the caller; setParameters keeps the given map reference itself, so
     * later changes to that map are seen here.
     */
    private Map<String, String> parameters;

    /**
     * Latitude exposed through getLat and setLat; null until set.
     */
    private Double lat;

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters)
    {
        this.parameters = parameters;
    }

    public Double getLat()
    {
        return lat;
    }

    public void setLat(Double lat)
    {
        this.lat = lat;
    }

    public QueryVO initQuery(QueryVO simpleQuery)
            throws BusinessTransformationException
    {
        try
        {
            // Delegates to the subclass; whatever query the handler returns, possibly the same
            // object, goes back to the caller untouched.
            return this.handleInitQuery(simpleQuery);
        }
        catch (BusinessTransformationException ex)
        {
            // Rethrown as is so that errors the handler already classified keep their type and
            // message.
            throw ex;
        }
        catch (Throwable th)
        {
            // Throwable is caught rather than Exception, so even Errors raised inside the handler
            // reach the caller wrapped, with the original kept as cause.
            throw new ProfilePressionToMetreConversionException(
                    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface.ProfilePressionToMetreConversion.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> "
                            + th, th);
        }
    }

    /**
     * Performs the work of {@link #initQuery(QueryVO)}
     */
    protected abstract QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception;

    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata)
            throws BusinessTransformationException
    {
        try
        {
            // Same delegation and wrapping as initQuery, applied to the data set metadata.
            return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
        }
        catch (BusinessTransformationException ex)
        {
            throw ex;
        }
        catch (Throwable th)
        {
            throw new ProfilePressionToMetreConversionException(
                    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface.ProfilePressionToMetreConversion.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> "
                            + th, th);
        }
    }

    /**
     * Performs the work of {@link #getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO)}
     */
    protected abstract DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception;

    public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters,
            FeatureResponseVO featureResponse)
            throws BusinessTransformationException
    {
        try
        {
            // The raw parameters map is handed to the handler without being read here.
            return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
        }
        catch (BusinessTransformationException ex)
        {
            throw ex;
        }
        catch (Throwable th)
        {
            // The message is a fixed operation signature followed by " --> " and the string form
            // of the original throwable.
            throw new ProfilePressionToMetreConversionException(
                    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface.ProfilePressionToMetreConversion.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> "
                            + th, th);
        }
    }

    /**
     * Performs the work of {@link #getNextFeatureFromBusinessUnit(Map, FeatureResponseVO)}
     */
    protected abstract FeatureResponseVO handleGetNextFeatureFromBusinessUnit(
            Map parameters, FeatureResponseVO featureResponse) throws Exception;

    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata)
            throws BusinessTransformationException
    {
        try
        {
            // Last of the four steps; its wrapping matches the other three.
            return this
                    .handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
        }
        catch (BusinessTransformationException ex)
        {
            throw ex;
        }
        catch (Throwable th)
        {
            // Wrapping keeps the handler's stack trace reachable through the cause.
            throw new ProfilePressionToMetreConversionException(
                    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface.ProfilePressionToMetreConversion.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> "
                            + th, th);
        }
    }

    /**
     * Performs the work of {@link #getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO)}
     */
    protected abstract SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception;
}
