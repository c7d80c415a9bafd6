/*
 * Declares the OceanSITES point series storage unit: the StorageUnitSession calls together with
 * accessors for the dataset metadata result, the subsetted metadata result and the parameter map.
 * The four query calls are redeclared here with BusinessStorageException named in their throws
 * clauses.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * Session contract of the OceanSITES point series, as MyOceanNetCDFToPointSeries, without the supported-metadata list
 * accessors. Every method declares Exception, so callers must catch or rethrow it.
 */
public interface OceansitesNetCDFToPointSeries
    extends
      StorageUnitSession
{

  /**
   * The metadata results are only stored and returned through these accessor pairs; nothing in
   * this contract says when they are set.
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

  /**
   * Redeclared with the same signature as in StorageUnitSession, so the parameter map is part of
   * this contract as well.
   */
  public Map<String, String> getParameters()
      throws Exception;

  public void setParameters(Map<String, String> parameters)
      throws Exception;

  /**
   * Lists BusinessStorageException beside Exception; since Exception covers it, the clause only
   * names the expected failure type.
   */
  public QueryVO initQuery(QueryVO simpleQuery)
      throws BusinessStorageException,
        Exception;

  public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
      DataSetFeatureCollectionMetadataVO dataSetMetadata)
      throws BusinessStorageException,
        Exception;

  /**
   * parameters is a raw Map, unlike the typed Map<String, String> of getParameters, so entries of
   * any type may be passed.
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
