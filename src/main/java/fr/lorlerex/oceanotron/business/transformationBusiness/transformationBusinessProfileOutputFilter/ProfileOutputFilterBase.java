/*
 * Provides the shared state and error handling for profile output filters. It stores the parameter
 * map, the filter criteria and the subsetted metadata result as plain references, and sends each
 * of the four public pipeline calls to an abstract handle method that a subclass implements. Each
 * public method passes its arguments unchanged to its handle counterpart and returns that method's
 * result. A BusinessTransformationException thrown there reaches the caller as it is, while any
 * other Throwable is wrapped in a ProfileOutputFilterException that keeps the original as its
 * cause. The class enforces no order between calls; the fields are set and read by whoever drives
 * the filter.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter;

import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSessionImpl;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;

/**
 * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter
 */
public abstract class ProfileOutputFilterBase
    extends StatefulTransformationUnitSessionImpl
    implements ProfileOutputFilter
{

 // ----- MANDATORY METHODS FOR THE XMLREPORTBU CLASS --------------------

    private java.util.Map<String, String> m_parameters;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#getParameters()
     */
    public java.util.Map<String, String> getParameters() {
        // Returns the same map object given to setParameters, not a copy, so changes made through
        // it are seen by every later reader; null until a map is set.
        return this.m_parameters;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#setParameters(java.util.Map)
     */
    public void setParameters(java.util.Map<String, String> parameters) {
        // Keeps the caller's map by reference; passing null makes getParameters return null again.
        this.m_parameters = parameters;
    }

    /**
     * Filter criteria held for the unit; like the other fields it has no default and stays null
     * until set.
     */
    private java.util.List<CriteriaSetVO> m_filterCriterias;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#getFilterCriterias()
     */
    public java.util.List<CriteriaSetVO> getFilterCriterias() {
        return this.m_filterCriterias;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#setFilterCriterias(java.util.List)
     */
    public void setFilterCriterias(java.util.List<CriteriaSetVO> filterCriterias) {
        this.m_filterCriterias = filterCriterias;
    }
    
    /**
     * Result slot for subsetted metadata, stored and returned as the same reference; nothing in
     * this class fills it, so it is null unless a caller or subclass sets it.
     */
    private SubsettedFeatureCollectionMetadataVO m_subsettedMetadataResult;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#getSubsettedMetadataResult()
     */
    public SubsettedFeatureCollectionMetadataVO getSubsettedMetadataResult() {
        return this.m_subsettedMetadataResult;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#setSubsettedMetadataResult(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO)
     */
    public void setSubsettedMetadataResult(SubsettedFeatureCollectionMetadataVO subsettedMetadataResult) {
        this.m_subsettedMetadataResult = subsettedMetadataResult;
    }

 // ----- METHODS TO IMPLEMENT -------------------------------------------

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO)
     */
    public fr.lorlerex.oceanotron.valueObject.query.QueryVO initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)
        throws fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException
    {
        // Catch order matters: the narrower BusinessTransformationException clause must come
        // before the Throwable clause, otherwise it would be unreachable and the code would not
        // compile.
        try {
            // The subclass does all the work; this wrapper adds only exception translation, so a
            // null query reaches handleInitQuery as null.
            return this.handleInitQuery(simpleQuery);
        } catch (fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException ex) {
            // Rethrown untouched so callers still see the specific business error with its own
            // message rather than a wrapper.
            throw ex;
        } catch (java.lang.Throwable th) {
            // Everything else, including unchecked exceptions and Errors, becomes a
            // ProfileOutputFilterException whose message is the method signature followed by the
            // cause's toString, e.g. "... --> java.lang.NullPointerException", with the cause
            // attached for the stack trace. Because this method declares only
            // BusinessTransformationException, this type must be a subtype of it or an unchecked
            // exception.
            throw new fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilterException(
                    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> "
                    + th, th);
        }
    }

    /**
     * Performs the core logic for {@link #initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO)}
     */
    protected abstract fr.lorlerex.oceanotron.valueObject.query.QueryVO handleInitQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)
        throws java.lang.Exception;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO)
     */
    public fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)
        throws fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException
    {
        try {
            // A subclass may return the metadata object it received after changing it in place, or
            // a different one; whatever it returns is passed on unchanged.
            return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
        } catch (fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException ex) {
            throw ex;
        } catch (java.lang.Throwable th) {
            // Same wrapping as initQuery: failures other than business ones turn into a
            // ProfileOutputFilterException carrying the original as its cause.
            throw new fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilterException(
                    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> "
                    + th, th);
        }
    }

    /**
     * Performs the core logic for {@link #getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO)}
     */
    protected abstract fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)
        throws java.lang.Exception;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#getNextFeatureFromBusinessUnit(java.util.Map, fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO)
     */
    public fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO featureResponse)
        throws fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException
    {
        try {
            // Both the parameter map and the response are handed over as received; the returned
            // FeatureResponseVO is what the caller sees next, so the subclass decides its status
            // and content.
            return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
        } catch (fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException ex) {
            throw ex;
        } catch (java.lang.Throwable th) {
            // Wraps any other failure the same way, with a method signature in the message text
            // and the original throwable as cause.
            throw new fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilterException(
                    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> "
                    + th, th);
        }
    }

    /**
     * Performs the core logic for {@link #getNextFeatureFromBusinessUnit(java.util.Map, fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO)}
     */
    protected abstract fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO handleGetNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO featureResponse)
        throws java.lang.Exception;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter#getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO)
     */
    public fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)
        throws fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException
    {
        try {
            // Delegates subsetted metadata handling to the subclass, keeping the same contract as
            // the other three public methods.
            return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
        } catch (fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException ex) {
            throw ex;
        } catch (java.lang.Throwable th) {
            // Failures other than business ones become ProfileOutputFilterException here too, so
            // callers of all four methods can rely on one error-handling pattern.
            throw new fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilterException(
                    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter.ProfileOutputFilter.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> "
                    + th, th);
        }
    }

    /**
     * Performs the core logic for {@link #getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO)}
     */
    protected abstract fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)
        throws java.lang.Exception;

}
