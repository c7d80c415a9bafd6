/*
 * Completes the transformation tester with identity behaviour. Query and metadata arguments are
 * returned as the same objects, and a null argument is replaced by a newly constructed default.
 * The feature step only sets the response status to OK, and no value is transformed.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.test;

import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester
 */
public class
        TransformationUnitSessionTesterImpl
        extends
        TransformationUnitSessionTesterBase {
    
    private static final long serialVersionUID = 1L;

    /**     @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO)
     */
    @Override
    protected fr.lorlerex.oceanotron.valueObject.query.QueryVO handleInitQuery(
	    fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)
	    throws Exception {
	// initQuery(null) gives a new QueryVO. initQuery(q) gives back q itself, so later changes to q
	// are seen by whoever passed it in.
	if(simpleQuery==null) {
	    return new QueryVO();
	}
	return simpleQuery;
    }

    /**
     * Ignores firstLaunch and touches no state, so reloading has no effect on this tester.
     */
    public void reload(boolean firstLaunch) {
      //NOTHING
    }

    /**     @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO)
     */
    @Override
    protected
        fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO
        handleGetDataSetFeaturesCollectionMetadatas(
                fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)
                throws Exception {
	  // Null becomes a plain new DataSetFeatureCollectionMetadataVO, not the FeatureCreator-built
	  // metadata the storage tester uses, so the defaults differ between the two testers.
	  if (dataSetMetadata==null) {
	      return new DataSetFeatureCollectionMetadataVO();
	  }
	  return dataSetMetadata;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTesterBase#getNextFeatureFromBusinessUnit(java.util.Map, fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO)
     */
    @Override
    protected
        fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO
        handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
                throws Exception {

	// The parameters map is ignored and no feature is added. A null featureResponse throws a
	// NullPointerException here, which the base class wraps in its tester exception.
	featureResponse.setStatus(Status.OK);
	return featureResponse;
    }

    /**     @see fr.lorlerex.oceanotron.business.transformationBusiness.test.TransformationUnitSessionTester#getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO)
     */
    @Override
    protected
        fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO
        handleGetSubsettedFeaturesCollectionMetadatas(
                fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)
                throws Exception {
	// A null input yields a newly constructed SubsettedFeatureCollectionMetadataVO, so the caller
	// never gets null back.
	if (subsettedMetadata == null) {
	    return new SubsettedFeatureCollectionMetadataVO();
	}
	return subsettedMetadata;
    }
}
