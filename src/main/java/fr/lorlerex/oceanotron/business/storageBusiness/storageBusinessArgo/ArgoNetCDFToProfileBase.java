/*
 * Implements the Argo profile contract as a template: plain fields back the metadata results, the
 * parameter map and the supported metadata list, while each of the four query calls delegates to
 * an abstract handle method supplied by a subclass. Each of those wrappers passes a
 * BusinessStorageException through unchanged and wraps any other Throwable in
 * ArgoNetCDFToProfileException, so the four calls declare only BusinessStorageException.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo;

import fr.lorlerex.oceanotron.business.storageBusiness.AbstractStorageUnitSession;
import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.List;
import java.util.Map;

/**
 * A concrete subclass must supply the four handle methods and any interface method not already
 * defined by AbstractStorageUnitSession.
 */
public abstract class ArgoNetCDFToProfileBase
    extends AbstractStorageUnitSession
    implements
      ArgoNetCDFToProfile
{

  /**
   * Null until setDataSetMetadataResult is called; private, so subclasses reach it only through
   * the accessors.
   */
  private DataSetFeatureCollectionMetadataVO dataSetMetadataResult;

  private SubsettedFeatureCollectionMetadataVO subsettedMetadataResult;

  /**
   * Holds the caller's map reference as is, null included; later changes to that map show through
   * getParameters.
   */
  private Map<String, String> parameters;

  /**
   * Same as parameters: the list reference is kept as given, and null is accepted.
   */
  private List<String> supportedMetadataList;

  public DataSetFeatureCollectionMetadataVO getDataSetMetadataResult()
  {
    // Returns the stored reference, not a copy.
    return dataSetMetadataResult;
  }

  public void setDataSetMetadataResult(
      DataSetFeatureCollectionMetadataVO dataSetMetadataResult)
  {
    this.dataSetMetadataResult = dataSetMetadataResult;
  }

  public SubsettedFeatureCollectionMetadataVO getSubsettedMetadataResult()
  {
    return subsettedMetadataResult;
  }

  public void setSubsettedMetadataResult(
      SubsettedFeatureCollectionMetadataVO subsettedMetadataResult)
  {
    this.subsettedMetadataResult = subsettedMetadataResult;
  }

  public Map<String, String> getParameters()
  {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters)
  {
    // Accepts any map, null included; getParameters then returns this same reference.
    this.parameters = parameters;
  }

  public List<String> getSupportedMetadataList()
  {
    return supportedMetadataList;
  }

  public void setSupportedMetadataList(List<String> supportedMetadataList)
  {
    this.supportedMetadataList = supportedMetadataList;
  }

  /**
   * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoNetCDFToProfile#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO)
   */
  public QueryVO initQuery(final QueryVO simpleQuery)
      throws BusinessStorageException
  {
    // A BusinessStorageException from the handler is rethrown as is, so its type and message reach
    // the caller unchanged. Any other Throwable, Errors included, is wrapped in
    // ArgoNetCDFToProfileException, with th kept as the cause and th.toString() appended to the
    // message.
    try
    {
      return this.handleInitQuery(simpleQuery);
    }
    catch (BusinessStorageException ex)
    {
      throw ex;
    }
    catch (Throwable th)
    {
      throw new ArgoNetCDFToProfileException(
          "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoNetCDFToProfile.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> "
              + th, th);
    }
  }

  /**
   * Performs the core logic for {@link #initQuery(QueryVO)}
   */
  protected abstract QueryVO handleInitQuery(QueryVO simpleQuery)
      throws Exception;

  /**
   * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoNetCDFToProfile#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO)
   */
  public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
      final DataSetFeatureCollectionMetadataVO dataSetMetadata)
      throws BusinessStorageException
  {
    // Wrapped as in initQuery: e.g. an IllegalStateException("closed") from the handler becomes an
    // ArgoNetCDFToProfileException whose message is the signature text followed by " -->
    // java.lang.IllegalStateException: closed".
    try
    {
      return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
    }
    catch (BusinessStorageException ex)
    {
      // Caught before the Throwable clause, so an ArgoNetCDFToProfileException (itself a
      // BusinessStorageException) raised by a nested call is never wrapped twice.
      throw ex;
    }
    catch (Throwable th)
    {
      throw new ArgoNetCDFToProfileException(
          "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoNetCDFToProfile.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> "
              + th, th);
    }
  }

  /**
   * Performs the core logic for {@link #getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO)}
   */
  protected abstract DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
      DataSetFeatureCollectionMetadataVO dataSetMetadata)
      throws Exception;

  /**
   * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoNetCDFToProfile#getNextFeatureFromBusinessUnit(java.util.Map,
   *      fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO)
   */
  public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters,
      final FeatureResponseVO featureResponse)
      throws BusinessStorageException
  {
    // featureResponse is the caller's object; the handler's result is returned as given, so it may
    // be that same object or another.
    try
    {
      // Here parameters is the call's argument, which hides the parameters field; the map set by
      // setParameters reaches the handler only if the caller passes it.
      return this.handleGetNextFeatureFromBusinessUnit(parameters,
          featureResponse);
    }
    catch (BusinessStorageException ex)
    {
      throw ex;
    }
    catch (Throwable th)
    {
      throw new ArgoNetCDFToProfileException(
          "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoNetCDFToProfile.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> "
              + th, th);
    }
  }

  /**
   * Performs the core logic for
   * {@link #getNextFeatureFromBusinessUnit(Map, FeatureResponseVO)}
   */
  protected abstract FeatureResponseVO handleGetNextFeatureFromBusinessUnit(
      Map parameters, FeatureResponseVO featureResponse)
      throws Exception;

  /**
   * @see fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoNetCDFToProfile#
   * getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO)
   */
  public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
      final SubsettedFeatureCollectionMetadataVO subsettedMetadata)
      throws BusinessStorageException
  {
    try
    {
      // The handler's result, null included, is returned without any check.
      return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
    }
    catch (BusinessStorageException ex)
    {
      throw ex;
    }
    catch (Throwable th)
    {
      throw new ArgoNetCDFToProfileException(
          "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoNetCDFToProfile.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> "
              + th, th);
    }
  }

  /**
   * Performs the core logic for
   * {@link #getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO)}
   */
  protected abstract SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
      SubsettedFeatureCollectionMetadataVO subsettedMetadata)
      throws Exception;

}
