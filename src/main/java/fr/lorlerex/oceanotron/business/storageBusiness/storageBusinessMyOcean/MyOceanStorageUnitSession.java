/*
 * Abstract session that adds nothing of its own and passes the constructor's feature type straight
 * to NetCDFWithIndexFileStorageUnitSession.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.NetCDFWithIndexFileStorageUnitSession;

public abstract class MyOceanStorageUnitSession
    extends
      NetCDFWithIndexFileStorageUnitSession
{

  public MyOceanStorageUnitSession(int featureType)
  {
    super(featureType);
  }

}
