/*
 * Keeps one process-wide registry of DatabaseManager instances so that managers for the same JDBC
 * URL or datasource name are reused. get looks up or creates a manager from connection settings,
 * while put and remove edit the registry directly. clean asks each HSQLDatabaseManager in the
 * registry to drop its index tables.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.common;

import fr.lorlerex.oceanotron.Messages;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class DatabaseManagerFactory {
    private static DatabaseManagerFactory singletonDatabaseManagerFactory = null;

    private Map<String, DatabaseManager> databaseManagerCollection = null;

    private DatabaseManagerFactory() {
        databaseManagerCollection = new HashMap<String, DatabaseManager>();
    }

    /**
     * Lazily creates the singleton; the method is synchronized so that concurrent first calls
     * create only one instance.
     */
    public synchronized static DatabaseManagerFactory getInstance() {
        if (singletonDatabaseManagerFactory == null) {
            singletonDatabaseManagerFactory = new DatabaseManagerFactory();
        }
        return singletonDatabaseManagerFactory;
    }
    
    /**
     * JDBC_URL takes precedence over DATASOURCE_NAME, and whichever is used becomes the cache key.
     * For a URL, the second colon-separated token chooses the engine: jdbc:hsqldb:mem:db gives
     * hsqldb. Any other engine returns null and is not cached. A datasource name always yields an
     * HSQLDatabaseManager, and with neither key the method throws.
     */
    public DatabaseManager get(Map<String, String> dbmParameter) throws Exception  {
    	String jdbcUrl = dbmParameter.get(DatabaseManager.JDBC_URL);
    	String datasourceName = dbmParameter.get(DatabaseManager.DATASOURCE_NAME);
    	DatabaseManager dbm = null;

    	if(jdbcUrl != null){
    		dbm = databaseManagerCollection.get(jdbcUrl);
    		if (dbm == null) {
            	String[] decodedUrl = jdbcUrl.split(":");
            	if("HSQLDB".equals(decodedUrl[1].toUpperCase())) {
            		dbm = new HSQLDatabaseManager(dbmParameter);
                	put(dbmParameter.get(DatabaseManager.JDBC_URL), dbm);
                }
    		}

        } else if(datasourceName != null) {
            dbm = databaseManagerCollection.get(datasourceName);
        	if (dbm == null) {
        		dbm = new HSQLDatabaseManager(dbmParameter);
        		put(dbmParameter.get(DatabaseManager.DATASOURCE_NAME), dbm);
        	}
        } else {
            throw new Exception(Messages.getString("DatabaseManager.configurationNotFound"));
        }
        
        return dbm;
    }

    
    public void dropAllIndexTables(){
    	Collection<DatabaseManager> listDbm = databaseManagerCollection.values();
        for (DatabaseManager dbm : listDbm) {
            if (dbm instanceof HSQLDatabaseManager) {
            	((HSQLDatabaseManager) dbm).dropIndexTables();
                
            }
        }
    }
    
    public void put(String DatabaseManagerName, DatabaseManager databaseManager) {
        databaseManagerCollection.put(DatabaseManagerName, databaseManager);
    }

    public DatabaseManager remove(String DatabaseManagerName) {
        return databaseManagerCollection.remove(DatabaseManagerName);
    }

    public void clean() {
    	dropAllIndexTables();
    }
}
