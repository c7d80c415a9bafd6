/*
 * Keeps one process-wide registry that maps a data set name to its StorageUnitCacheManager.
 * getInstance creates the single instance lazily under the class lock. get, put and remove each
 * lock that instance, so two threads never touch the underlying HashMap at the same time.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache;

import java.util.HashMap;
import java.util.Map;

public final class StorageUnitCacheManagersRack {

    private static StorageUnitCacheManagersRack singletonStorageUnitRack = null;

    private Map<String, StorageUnitCacheManager> storageUnitCollection = null;

    private StorageUnitCacheManagersRack() {
        this.storageUnitCollection = new HashMap<String, StorageUnitCacheManager>();

    }

    /**
     * Returns the same instance on every call; the class-level lock stops two first callers from
     * each building one.
     */
    public static synchronized StorageUnitCacheManagersRack getInstance() {
        if (singletonStorageUnitRack == null) {
            singletonStorageUnitRack = new StorageUnitCacheManagersRack();
        }

        return singletonStorageUnitRack;
    }

    /**
     * Returns null when nothing is stored under the name; put replaces any manager already stored
     * there, and remove returns the one it drops.
     */
    public synchronized StorageUnitCacheManager get(String dataSetName) {
        return storageUnitCollection.get(dataSetName);

    }

    public synchronized void put(String dataSetName, StorageUnitCacheManager storageUnit) {
        storageUnitCollection.put(dataSetName, storageUnit);

    }

    public synchronized StorageUnitCacheManager remove(String dataSetName) {
        return storageUnitCollection.remove(dataSetName);

    }

}
