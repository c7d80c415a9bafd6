package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * Transformation unit session that tags datasets with hash codes. Every method also declares plain
 * Exception, so callers must handle Exception whatever specific types are listed.
 */
public interface HashCodeGeneration extends StatefulTransformationUnitSession {

	/**
	 * Browse the whole dataset collecting all the potential hashcodes, and store
	 * it with the simple query. <BR>
	 * The hashcode generation is mainly based on three features :
	 * <BR>
	 * 1- Hashcode space is limited to integer, so the match between datasets has to
	 * be relative (returning a % equivalence). so, the goal here is to be able to tag
	 * datasets such as we can compare dataset based on similitary in their structure
	 * and data in it.
	 * <BR>
	 * 2- Most of the datasets / model runs we want to compare are related. So we have to
	 * get sure that if a dataset compared var1 = f(var2), the other dataset has also
	 * a var1 = f(var2). Here we use CSML properties to create two graphs structure and the
	 * objective is to make sure that we can have an isomorphism between both graphs. This is
	 * the topology part of the match.
	 * <BR>
	 * 3- Same graphs can have different data values, and we want to generate hashcodes 
	 * based on both the topology and the data in order to check if datasets provide the same
	 * results. This feature is based on a set of points selected over the relationship
	 * between the two or more variables of the dataset. 
	 *
	 */
	public QueryVO initQuery(QueryVO simpleQuery)
			throws BusinessTransformationException, BusinessStorageException,
			Exception, Exception;

	/**
	 * Pre-processing on the whole colection of features of all the datasets :
	 * <BR> For each dataset, for each feature :
	 * <BR> Iterate over all features, and collect feature names (if not already got)
	 * @param dataSetMetadata
	 */
	public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
			DataSetFeatureCollectionMetadataVO dataSetMetadata)
			throws BusinessTransformationException, BusinessStorageException,
			Exception, Exception;

	/**
	 * parameters is a raw Map, so its key and value types are not checked at compile time.
	 */
	public FeatureResponseVO getNextFeatureFromBusinessUnit(
			Map parameters, FeatureResponseVO featureResponse)
			throws BusinessTransformationException, BusinessStorageException,
			Exception, Exception;

	/**
	 * Takes and returns subsetted-collection metadata, with the same exception contract as the
	 * other methods.
	 */
	public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
			SubsettedFeatureCollectionMetadataVO subsettedMetadata)
			throws BusinessTransformationException, BusinessStorageException,
			Exception, Exception;
}
