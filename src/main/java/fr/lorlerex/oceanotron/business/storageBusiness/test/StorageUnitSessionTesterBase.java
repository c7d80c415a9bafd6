/*
 * Lets callers of the test storage session contract avoid handling checked exceptions. Each public
 * method passes its arguments unchanged to a matching protected abstract handle method and returns
 * that method's result as is. Anything the handle method throws, checked exception or Error alike,
 * is caught and rethrown as a StorageUnitSessionTesterException. Its message names the interface
 * method, followed by the text of the original throwable, and the original is kept as the cause.
 * Because these overrides drop the interface's throws clause, that exception type must be
 * unchecked. Subclasses supply only the four handle methods, and this base class declares no
 * fields of its own.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.test;

import fr.lorlerex.oceanotron.business.storageBusiness.AbstractStorageUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester
 */
public abstract class StorageUnitSessionTesterBase
        extends
        AbstractStorageUnitSession
        implements
        StorageUnitSessionTester {

    /** Constructor for StorageUnitSessionTesterBase */
    public StorageUnitSessionTesterBase() {
	// Runs the AbstractStorageUnitSession no-argument constructor; this class has no fields of its
	// own to set up.
	super();
    }

    /** @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO) */
    @Override
    public fr.lorlerex.oceanotron.valueObject.query.QueryVO initQuery(
	    final fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery) {
	// Only the delegation sits inside the try block, so a null simpleQuery is passed through and
	// handleInitQuery decides what to do with it.
	try {
	    return this.handleInitQuery(simpleQuery);
	} catch (Throwable th) {
	    // Catching Throwable rather than Exception also wraps Errors. For a failure th, the
	    // message is the fixed method text, then ' --> ', then th.toString(), and th is passed as
	    // the cause so the original stack trace is not lost.
	    throw new StorageUnitSessionTesterException(
		    "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> "
		            + th, th);
	}
    }

    /** @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO) */
    @Override
    public fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
            final fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata) {
	try {
	    // Returns exactly what the handle method returns and makes no null check here, so whether
	    // a null dataSetMetadata yields a new object depends on the subclass.
	    return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
	} catch (Throwable th) {
	    // Wrapped the same way as initQuery, so callers deal with a single exception type
	    // whichever metadata step fails.
	    throw new StorageUnitSessionTesterException(
		    "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> "
		            + th, th);
	}
    }

    /** @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#getNextFeatureFromBusinessUnit(java.util.Map, fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO) */
    @Override
    public fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) {
	try {
	    // featureResponse is handed over without any check. If the subclass dereferences a null
	    // response, the NullPointerException reaches the caller wrapped in
	    // StorageUnitSessionTesterException rather than bare.
	    return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
	} catch (Throwable th) {
	    // Failures of the feature step are wrapped like the other methods, with the original
	    // throwable passed as the cause for callers that need its real type.
	    throw new StorageUnitSessionTesterException(
		    "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> "
		            + th, th);
	}
    }

    /** @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO) */
    @Override
    public fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
            final fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata) {
	try {
	    // Passes subsettedMetadata through untouched; the subclass decides whether to fill it in,
	    // replace it or return it.
	    return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
	} catch (Throwable th) {
	    // Errors from the subsetted-metadata step are wrapped like the others, so a caller can
	    // tell a checked failure from an Error only by looking at the cause.
	    throw new StorageUnitSessionTesterException(
		    "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> "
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
     * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)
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
     * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO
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
     * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO featureResponse)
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
     * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO
     *      subsettedMetadata)
     */
    protected abstract fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO
            handleGetSubsettedFeaturesCollectionMetadatas(
                    fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)
                    throws Exception;
}
