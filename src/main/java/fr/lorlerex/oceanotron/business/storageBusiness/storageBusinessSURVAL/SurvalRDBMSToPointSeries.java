/*
 * Declares a storage session contract that extends StorageUnitSession with get/set pairs for
 * dataset metadata, subsetted metadata and a String-to-String parameter map. It adds operations
 * that take a QueryVO, a metadata object or a request map and return a result of the matching
 * type. Every method declares the checked Exception, so callers must handle failures.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

public interface SurvalRDBMSToPointSeries extends StorageUnitSession {

	public abstract DataSetFeatureCollectionMetadataVO getDataSetMetadataResult() throws Exception;

	public abstract void setDataSetMetadataResult(
			DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception;

	public abstract SubsettedFeatureCollectionMetadataVO getSubsettedMetadataResult()
			throws Exception;

	public abstract void setSubsettedMetadataResult(
			SubsettedFeatureCollectionMetadataVO subsettedFeatureCollectionMetadata) throws Exception;

	public abstract Map<String, String> getParameters() throws Exception;

	public abstract void setParameters(Map<String, String> parameters) throws Exception;

	

	public abstract QueryVO initQuery(QueryVO query)
			throws BusinessStorageException, Exception;

	/**
	 * Both metadata methods take a metadata object and return one of the same type, so an
	 * implementation may fill in and return its argument.
	 */
	public abstract DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
			DataSetFeatureCollectionMetadataVO dataSetFeaturesCollectionMetadata)
			throws BusinessStorageException, Exception;

	/**
	 * The request map is a raw Map, so its key and value types are not checked at compile time.
	 */
	public abstract FeatureResponseVO getNextFeatureFromBusinessUnit(
			Map requestURLMap, FeatureResponseVO oceanotronFeatureResponse)
			throws BusinessStorageException, Exception;

	public abstract SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
			SubsettedFeatureCollectionMetadataVO subsettedFeaturesCollectionMetadata)
			throws BusinessStorageException, Exception;

}
