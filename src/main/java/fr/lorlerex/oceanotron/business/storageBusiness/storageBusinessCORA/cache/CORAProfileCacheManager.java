package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache;

import fr.lorlerex.oceanotron.dataset.types.FeatureType;

import java.util.Map;

/**
 * Cache of a CORA profile dataset: one table row per profile listed in the *_PR.nc index files.
 */
public class CORAProfileCacheManager extends CORACacheManager {

  public CORAProfileCacheManager(String datasetId, Map<String, String> parameters) throws Exception {
    super(datasetId, parameters, FeatureType.PROFILE);
  }
}
