package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.cache;

import java.util.HashMap;
import java.util.Map;

/** Rack singleton containing StorageUnits.
 *
 *
 */
      public final class SeadatanetCacheManagerRack {

	  /** Singleton instance. */
	  private static SeadatanetCacheManagerRack singletonStorageUnitRack = null ;
 
	  /** StorageUnit rack. */
	  private Map<String, SeadatanetCacheManager> storageUnitCollection = null ;
		
	  /** Private constructor. */
	  private SeadatanetCacheManagerRack() {
		  this.storageUnitCollection = new HashMap<String, SeadatanetCacheManager>() ;
	  }
	
	  /** Unique access to singleton instance.
	   *  @return Unique instance of this singleton.
	   */
	  public synchronized static SeadatanetCacheManagerRack getInstance(){
		// The instance is created lazily on first call. The method is static synchronized, so it
		// locks on the class, and concurrent first calls cannot create two racks. Every caller
		// shares this one map of cache managers.
		if (singletonStorageUnitRack == null) {
			singletonStorageUnitRack = new SeadatanetCacheManagerRack() ;
		}
		return singletonStorageUnitRack ;
	  }
		
	  /** StorageUnit getter.
	   *
	   *  @param storageUnitName Name of the cached StorageUnit.
	   *
	   *  @return StorageUnit corresponding to lookup name, if it has previously been added (put), and null otherwise.
	   */
	  public synchronized SeadatanetCacheManager get(String storageUnitName) {
		  // Returns null both when nothing was stored under the name and when null was stored
		  // explicitly.
		  return this.storageUnitCollection.get(storageUnitName) ;
	  }

	  /** StorageUnit setter.
	   *
	   *  @param storageUnitName Name given to the StorageUnit to cache.
	   *  @param storageUnit     StorageUnit to cache.
	   */
	  public synchronized void put(String storageUnitName, SeadatanetCacheManager storageUnit) {
		  // A second put with the same name replaces the earlier manager without warning.
		  this.storageUnitCollection.put(storageUnitName, storageUnit) ;
	  }

	  /** StorageUnit remove.
	   *
	   *  @param storageUnitName Key of the StorageUnit to remove.
	   *
	   *  @return Previous value of the removed StorageUnit.
	   */
	  public synchronized SeadatanetCacheManager remove(String storageUnitName) {
		  // Returns null when the name was not present, so a null result does not prove anything
		  // was removed.
		  return this.storageUnitCollection.remove(storageUnitName) ;
	  }

      }
