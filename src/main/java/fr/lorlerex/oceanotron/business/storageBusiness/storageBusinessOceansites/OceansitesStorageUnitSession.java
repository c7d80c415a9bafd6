/*
 * Abstract base for OceanSITES storage units, passing the feature type code straight to
 * NetCDFWithIndexFileStorageUnitSession and adding nothing else.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.NetCDFWithIndexFileStorageUnitSession;

public abstract class OceansitesStorageUnitSession
    extends
      NetCDFWithIndexFileStorageUnitSession
{

  public OceansitesStorageUnitSession(int featureType)
  {
    super(featureType);
  }

}
