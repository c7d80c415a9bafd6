package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF;

import java.util.HashMap;
import java.util.Map;

/**
 * Links each index file name to the name of the index table imported from it.
 */
public class LinkDataToFile {

	private Map<String, String> list = new HashMap<String, String>();

	public Map<String, String> getList() {
		return list;
	}

	public void addTolist(String indexFile, String tableName) {
		list.put(indexFile, tableName);
	}

	public void clean() {
		list.clear();
	}
}
