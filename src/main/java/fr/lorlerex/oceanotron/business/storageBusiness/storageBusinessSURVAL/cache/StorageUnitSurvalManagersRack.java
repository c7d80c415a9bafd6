package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding the Surval DB managers, one per dataset name
 * 
 */

public final class StorageUnitSurvalManagersRack {

	/**
	 * Created lazily by getInstance. getInstance, get, put and remove are synchronized.
	 */
	private static StorageUnitSurvalManagersRack singletonStorageUnitRack = null;

	private Map<String, StorageUnitSurvalManager> storageUnitCollection = null;

	/**
	 * No external instantiation
	 */
	private StorageUnitSurvalManagersRack() {

		this.storageUnitCollection = new HashMap<String, StorageUnitSurvalManager>();

	}

	/**
	 * Lazy instantiation: the rack is created when first asked.
	 * 
	 * @return StorageUnitSurvalManagersRack
	 */
	public static synchronized StorageUnitSurvalManagersRack getInstance() {

		if (singletonStorageUnitRack == null) {

			singletonStorageUnitRack = new StorageUnitSurvalManagersRack();

		}
		return singletonStorageUnitRack;
	}

	/**
	 * returns the Surval DB manager of a specific dataset
	 * 
	 * @param dataSetName
	 * 
	 * @return StorageUnitSurvalManager
	 */
	public synchronized StorageUnitSurvalManager get(String dataSetName) {

		return storageUnitCollection.get(dataSetName);

	}

	/**
	 * put a Surval DB manager of a specific dataSetName
	 * 
	 * @param dataSetName
	 * @param storageUnit 
	 * 
	 */
	public synchronized void put(String dataSetName, StorageUnitSurvalManager storageUnit) {

		 // A second put under the same dataset name replaces the earlier manager.
		 this.storageUnitCollection.put(dataSetName, storageUnit);

	}

	/**
	 * remove
	 * 
	 * @param dataSetName
	 */
	public synchronized StorageUnitSurvalManager remove(String dataSetName) {

		// Returns null when no manager was registered under that name.
		return storageUnitCollection.remove(dataSetName);

	}
	

}
