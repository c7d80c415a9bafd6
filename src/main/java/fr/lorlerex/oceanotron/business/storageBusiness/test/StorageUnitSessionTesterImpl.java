/*
 * Gives the storage tester base a pass-through behaviour. Each query or metadata argument comes
 * back as the same object, and only a null argument is replaced by a newly built default. The
 * feature step marks the given response as OK and returns it without adding a feature.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.test;

import fr.lorlerex.oceanotron.util.FeatureCreator;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester
 */
public class StorageUnitSessionTesterImpl extends
	StorageUnitSessionTesterBase {

    private static final long serialVersionUID = 1L;

    /**
     * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO)
     */
    @Override
    protected fr.lorlerex.oceanotron.valueObject.query.QueryVO handleInitQuery(
	    fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)
	    throws Exception {
	
	// A null query becomes a fresh QueryVO, so initQuery(null) never returns null. A non-null
	// query is returned as the same reference, not as a copy.
	if(simpleQuery==null) {
	    return new QueryVO();
	}
	return simpleQuery;
	
    }

    /**
     * Does nothing for either value of firstLaunch, so it can be called at any time and any number
     * of times.
     */
    public void reload(boolean firstLaunch) {
      //Nothing
    }

    /**
     * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO)
     */
    @Override
    protected
        fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO
        handleGetDataSetFeaturesCollectionMetadatas(
                fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)
                throws Exception {
	if(dataSetMetadata==null) {
	    // The default dataset metadata comes from FeatureCreator with the flag false. The
	    // transformation tester uses a plain new instance instead, so the two testers produce
	    // different defaults.
	    return FeatureCreator.createDataSetMetadata(false);
	}
	return dataSetMetadata;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#getNextFeatureFromBusinessUnit(java.util.Map, fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO)
     */
    @Override
    protected
        fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO
        handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
                throws Exception {
	// The parameters map is not read. A null featureResponse throws a NullPointerException here,
	// which the base class rethrows wrapped in its tester exception.
	featureResponse.setStatus(Status.OK);
	return featureResponse;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.storageBusiness.test.StorageUnitSessionTester#getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO)
     */
    @Override
    protected
        fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO
        handleGetSubsettedFeaturesCollectionMetadatas(
                fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)
                throws Exception {
	if(subsettedMetadata==null) {
	    // A null input yields a newly constructed SubsettedFeatureCollectionMetadataVO, so the
	    // caller always receives an object back.
	    return new SubsettedFeatureCollectionMetadataVO();
	}
	return subsettedMetadata;
    }

}
