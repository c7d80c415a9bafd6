/*
 * Abstract base for the point-series-to-point unit that keeps the unit's state in plain fields and
 * sends each of the four public operations to a protected abstract handle method that a subclass
 * supplies. Callers fill the state through the setters: the parameters, the current point series,
 * a feature count and a point id. The operations then run on that state. Each public operation is
 * a thin wrapper around its handler. A BusinessTransformationException from the handler passes
 * through unchanged, and any other Throwable is wrapped in a PointSeriesToPointException that
 * names the operation and keeps the cause. Nothing in this class reads the stored state, so its
 * meaning comes only from the subclass handlers.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSessionImpl;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

public abstract class PointSeriesToPointBase extends StatefulTransformationUnitSessionImpl implements fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint
{

    /**
     * Holds the map passed to setParameters by reference, not as a copy, so later changes to the
     * caller's map show through getParameters. It is null until it is set.
     */
    private Map<String, String> parameters;

    /**
     * Holds the series whose points are being transformed. It is null until setPointSeries is
     * called, and this class never checks it.
     */
    private OceanotronPointSeriesFeatureVO pointSeries;

    /**
     * Starts at 0 like any int field and changes only through its setter. No code here reads or
     * validates it, so any range rule is up to the subclass.
     */
    private int numberOfFeatures;

    /**
     * Holds the position of the current point within the stored series, as the interface describes
     * it. It starts at 0, and nothing here checks it against the series length or moves it
     * forward.
     */
    private int pointIdInFeature;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#getParameters()
     */
    public Map<String, String> getParameters()
    {
        return this.parameters;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#setParameters(java.util.Map)
     */
    public void setParameters(Map<String, String> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#getPointSeries()
     */
    public OceanotronPointSeriesFeatureVO getPointSeries()
    {
        return this.pointSeries;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#setPointSeries(fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO)
     */
    public void setPointSeries(OceanotronPointSeriesFeatureVO pointSeries)
    {
        this.pointSeries = pointSeries;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#getNumberOfFeatures()
     */
    public int getNumberOfFeatures()
    {
        return this.numberOfFeatures;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#setNumberOfFeatures(int)
     */
    public void setNumberOfFeatures(int numberOfFeatures)
    {
        this.numberOfFeatures = numberOfFeatures;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#getPointIdInFeature()
     */
    public int getPointIdInFeature()
    {
        return this.pointIdInFeature;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#setPointIdInFeature(int)
     */
    public void setPointIdInFeature(int pointIdInFeature)
    {
        this.pointIdInFeature = pointIdInFeature;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO)
     */
    public QueryVO initQuery(final QueryVO simpleQuery)
            throws BusinessTransformationException
    {
        // Every public operation follows the same pattern: call the matching handle method, let a
        // BusinessTransformationException through as it is, and wrap everything else.
        try {
            return this.handleInitQuery(simpleQuery);
        } catch (BusinessTransformationException ex) {
            // Rethrowing keeps the original type and message. This catch must stay above the
            // Throwable one, or business exceptions would be wrapped a second time.
            throw ex;
        } catch (Throwable th) {
            // Catching Throwable wraps Errors as well as checked and runtime exceptions. The
            // message gives the operation name followed by the cause's toString, and the cause is
            // attached so its stack trace survives.
            throw new PointSeriesToPointException("Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> "+th, th);
        }
    }

    /**
     * Performs the core logic for {@link #initQuery(QueryVO)}
     */
    protected abstract QueryVO handleInitQuery(QueryVO simpleQuery)
            throws Exception;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO)
     */
    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(final DataSetFeatureCollectionMetadataVO dataSetMetadata)
            throws BusinessTransformationException
    {
        try {
            // Returns the handler's result unchanged, including null, with no checks on what the
            // subclass produced.
            return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
        } catch (BusinessTransformationException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new PointSeriesToPointException("Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> "+th, th);
        }
    }

    /**
     * Performs the core logic for {@link #getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO)}
     */
    protected abstract DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata)
            throws Exception;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#getNextFeatureFromBusinessUnit(java.util.Map, fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO)
     */
    public FeatureResponseVO getNextFeatureFromBusinessUnit(final Map parameters, final FeatureResponseVO featureResponse)
            throws BusinessTransformationException
    {
        try {
            // The raw Map argument is passed straight to the handler. It is separate from the map
            // stored by setParameters, and this class does not merge the two.
            return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
        } catch (BusinessTransformationException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new PointSeriesToPointException("Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> "+th, th);
        }
    }

    /**
     * Performs the core logic for {@link #getNextFeatureFromBusinessUnit(Map, FeatureResponseVO)}
     */
    protected abstract FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
            throws Exception;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint#getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO)
     */
    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(final SubsettedFeatureCollectionMetadataVO subsettedMetadata)
            throws BusinessTransformationException
    {
        try {
            // Uses the same delegate-and-wrap pattern as initQuery. Only the handler called and
            // the operation named in the wrapping message differ.
            return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
        } catch (BusinessTransformationException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new PointSeriesToPointException("Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessComplexFeature2pointFeature.PointSeriesToPoint.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> "+th, th);
        }
    }

    /**
     * Performs the core logic for {@link #getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO)}
     */
    protected abstract SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata)
            throws Exception;


}
