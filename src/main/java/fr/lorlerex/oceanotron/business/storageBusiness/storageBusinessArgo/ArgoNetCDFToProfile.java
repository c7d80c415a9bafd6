/*
 * Declares the Argo profile storage unit: the StorageUnitSession calls plus accessors for the
 * dataset and subsetted metadata results, the parameter map and the supported metadata list.
 * ArgoNetCDFToProfileBase backs the accessors with plain fields and routes the four query calls to
 * abstract handlers.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.List;
import java.util.Map;

public interface ArgoNetCDFToProfile
    extends
      StorageUnitSession
{

  /**
   * Only stored and returned through this accessor pair; nothing in the contract says when it is
   * set.
   */
  public DataSetFeatureCollectionMetadataVO getDataSetMetadataResult()
      throws Exception;

  public void setDataSetMetadataResult(
      DataSetFeatureCollectionMetadataVO dataSetMetadataResult)
      throws Exception;

  public SubsettedFeatureCollectionMetadataVO getSubsettedMetadataResult()
      throws Exception;

  public void setSubsettedMetadataResult(
      SubsettedFeatureCollectionMetadataVO subsettedMetadataResult)
      throws Exception;

  public Map<String, String> getParameters()
      throws Exception;

  public void setParameters(Map<String, String> parameters)
      throws Exception;

  /**
   * Names of the metadata the unit supports; the base class keeps the list reference as given.
   */
  public List<String> getSupportedMetadataList()
      throws Exception;

  public void setSupportedMetadataList(List<String> supportedMetadataList)
      throws Exception;

  /**
   * Lists BusinessStorageException beside Exception; since Exception covers it, callers must still
   * catch or rethrow Exception.
   */
  public QueryVO initQuery(QueryVO simpleQuery)
      throws BusinessStorageException,
        Exception;

  public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
      DataSetFeatureCollectionMetadataVO dataSetMetadata)
      throws BusinessStorageException,
        Exception;

  /**
   * parameters is a raw Map, unlike the typed map of getParameters, so entries of any type may be
   * passed.
   */
  public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters,
      FeatureResponseVO featureResponse)
      throws BusinessStorageException,
        Exception;

  public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
      SubsettedFeatureCollectionMetadataVO subsettedMetadata)
      throws BusinessStorageException,
        Exception;

}
