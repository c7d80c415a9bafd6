/*
 * Process-wide registry of open readers keyed by file name, created lazily by getInstance. Every
 * access is synchronized on the single instance so threads can share it. Readers placed here stay
 * open until closeAll closes them all and swaps in an empty map.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers;

import java.util.HashMap;
import java.util.Map;

public final class CORAReaderRack {
	
    private static CORAReaderRack singletonReaderRack = null;
    
    private Map<String, CORANetcdfReader> readerCollection = null;
    
    private CORAReaderRack()
    {
    	readerCollection = new HashMap<String, CORANetcdfReader>();
    }
    public static synchronized CORAReaderRack getInstance()
    {
        if(singletonReaderRack == null)
        {
        	singletonReaderRack = new CORAReaderRack();
        }
        return singletonReaderRack;
    }
    
    public synchronized CORANetcdfReader get(String filename) {
    	return readerCollection.get(filename);
    }
    
    public synchronized void put(String filename, CORANetcdfReader reader) {
    	readerCollection.put(filename, reader);
    }    
    
    /**
     * Returns the removed reader without closing it, so the caller then owns its file.
     */
    public synchronized CORANetcdfReader remove(String filename) {
    	return readerCollection.remove(filename);
    }
    
    public synchronized void closeAll() {
    	for(CORANetcdfReader reader : readerCollection.values()) {
    		reader.close();
    		reader = null;	
    	}
    	readerCollection = new HashMap<String, CORANetcdfReader>();
    }
    
    
    
}
