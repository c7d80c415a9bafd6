/*
 * Puts an exception-wrapping layer over the transformation tester contract, on top of the stateful
 * transformation session implementation it extends. Each public method forwards to a protected
 * abstract handle method with the same arguments and returns its result unchanged. Any Throwable
 * from that call is rethrown as a TransformationUnitSessionTesterException that carries the method
 * name, the original throwable's text and the original as its cause. Because the overrides declare
 * no checked exceptions, that exception type must be unchecked. Subclasses implement only the four
 * handle methods.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.test;

import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSessionImpl;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester
 */
public abstract class TransformationUnitSessionTesterBase
        extends
        StatefulTransformationUnitSessionImpl
        implements
        TransformationUnitSessionTester {

    /** Constructor for TransformationUnitSessionTesterBase */
    public TransformationUnitSessionTesterBase() {
	// Runs the StatefulTransformationUnitSessionImpl no-argument constructor, so whatever that
	// superclass sets up exists before any handle method is called.
	super();
    }

    /** @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO) */
    @Override
    public fr.lorlerex.oceanotron.valueObject.query.QueryVO initQuery(
	    final fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery) {
	// Only the delegation sits inside the try block, so the wrapping applies to nothing but the
	// subclass's own work.
	try {
	    // simpleQuery is passed on even when null; the handle method is responsible for returning
	    // a usable query.
	    return this.handleInitQuery(simpleQuery);
	} catch (Throwable th) {
	    // Errors are caught as well as exceptions. For a failure th, the message is the fixed
	    // method text, then ' --> ', then th.toString(), and th is passed along as the cause.
	    throw new TransformationUnitSessionTesterException(
		    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> "
		            + th, th);
	}
    }

    /** @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO) */
    @Override
    public fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
            final fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata) {
	try {
	    // No default is substituted here for a null dataSetMetadata; that choice is left to the
	    // subclass.
	    return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
	} catch (Throwable th) {
	    // Wrapped the same way as initQuery, so callers catch one exception type for every step of
	    // this tester.
	    throw new TransformationUnitSessionTesterException(
		    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> "
		            + th, th);
	}
    }

    /** Delegates to {@link #handleGetNextFeatureFromBusinessUnit(Map, FeatureResponseVO)}. */
    public fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO inputFeature) {
	// Implements the interface method and, like the others here, declares no checked exception, so
	// callers need no try block.
	try {
	    // inputFeature is the interface's name for the response object. It is passed to the handle
	    // method as featureResponse, and the handle method may update it and return it.
	    return this.handleGetNextFeatureFromBusinessUnit(parameters,inputFeature);
	} catch (Throwable th) {
	    // If the subclass dereferences a null inputFeature, the NullPointerException surfaces here
	    // wrapped in a TransformationUnitSessionTesterException.
	    throw new TransformationUnitSessionTesterException(
		    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> "
		            + th, th);
	}
    }

    /** @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester#getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO) */
    @Override
    public fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
            final fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata) {
	try {
	    // The metadata returned may be the same object that was passed in; this layer makes no
	    // copy.
	    return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
	} catch (Throwable th) {
	    // As in the other methods, any Throwable becomes the tester exception, with the original
	    // kept as the cause.
	    throw new TransformationUnitSessionTesterException(
		    "Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> "
		            + th, th);
	}
    }

    /**
     * Performs the core logic for {@link #initQuery(QueryVO)}
     * 
     * @param simpleQuery
     * @return QueryVO
     * @throws Exception
     *             if an error occurs while performing the 'initQuery' method.
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)
     */
    protected abstract fr.lorlerex.oceanotron.valueObject.query.QueryVO handleInitQuery(
	    fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)
	    throws Exception;

    /**
     * Performs the core logic for
     * {@link #getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO)}
     * 
     * @param dataSetMetadata
     * @return DataSetFeatureCollectionMetadataVO
     * @throws Exception
     *             if an error occurs while performing the
     *             'getDataSetFeaturesCollectionMetadatas' method.
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO
     *      dataSetMetadata)
     */
    protected abstract fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO
            handleGetDataSetFeaturesCollectionMetadatas(
                    fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)
                    throws Exception;

    /**
     * Performs the core logic for
     * {@link #getNextFeatureFromBusinessUnit(Map, FeatureResponseVO)}
     * 
     * @param parameters
     * @param featureResponse
     * @return FeatureResponseVO
     * @throws Exception
     *             if an error occurs while performing the
     *             'getNextFeatureFromBusinessUnit' method.
     */
    protected abstract fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO
            handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
                    throws Exception;

    /**
     * Performs the core logic for
     * {@link #getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO)}
     * 
     * @param subsettedMetadata
     * @return SubsettedFeatureCollectionMetadataVO
     * @throws Exception
     *             if an error occurs while performing the
     *             'getSubsettedFeaturesCollectionMetadatas' method.
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester#getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO
     *      subsettedMetadata)
     */
    protected abstract fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO
            handleGetSubsettedFeaturesCollectionMetadatas(
                    fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)
                    throws Exception;
}
