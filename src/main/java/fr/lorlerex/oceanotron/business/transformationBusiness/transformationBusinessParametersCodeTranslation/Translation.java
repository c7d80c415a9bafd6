/*
 * Declares a stateful transformation unit that renames codes. It carries a string-to-string
 * parameter map and four hooks for the steps a query passes through: preparing the query,
 * adjusting dataset metadata, adjusting each feature response, and adjusting subsetted metadata.
 * Implementations take an input value object and return the value object that continues along the
 * chain.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * 
 * Translate a name in another one
 * 
 * 
 *
 */
public interface Translation extends StatefulTransformationUnitSession {

	/**
	 * The parameter map holds the name pairs used by the translation; this may throw, although the
	 * base class version does not.
	 */
	public Map<String, String> getParameters() throws Exception;

	public void setParameters(Map<String, String> parameters)
					throws Exception;
				
	public QueryVO initQuery(QueryVO simpleQuery) throws BusinessTransformationException, Exception;

	
	public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata)
		throws BusinessTransformationException, Exception;
	
	/**
	 * The raw Map parameters are per-call context, separate from the configured string map.
	 */
	public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws BusinessTransformationException, Exception;
	
	public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws BusinessTransformationException, Exception;
	

}
