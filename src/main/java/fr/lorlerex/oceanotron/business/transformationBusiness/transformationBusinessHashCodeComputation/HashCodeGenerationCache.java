package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation;

import fr.lorlerex.oceanotron.ServiceLocator;
import fr.lorlerex.oceanotron.dataset.DefineDataSet;
import fr.lorlerex.oceanotron.dataset.DefineTransformationUnit;
import fr.lorlerex.oceanotron.dataset.types.DataSetType;
import fr.lorlerex.oceanotron.events.OceanotronReloadEndedEvent;
import fr.lorlerex.oceanotron.events.OceanotronReloadEvent;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronTrajectoryFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

/**
 * Keeps one HSQLDB table per transformed dataset that uses the HashCodeGeneration bean, mapping an
 * integer feature id to its hash key. The tables are rebuilt on each OceanotronReloadEvent through
 * an admin connection, and read through the pooled connections.
 */
public class HashCodeGenerationCache implements EventSubscriber {
	protected static Log logger = LogFactory.getLog(HashCodeGenerationCache.class);
	protected static DataSource co_pool;
	protected boolean m_isreloading = false;
	protected boolean m_reloaded = false;
	protected boolean m_jdbcDriverok = false;
	protected Connection m_admin_connection = null;
	protected final String m_prefixe = "HASHCODECACHE_";
	protected String m_db_url;
	protected List<DefineDataSet> m_datasets;

	/**
	 * Writes use this overload and reads in get_key_from_db use the String one, so both must build
	 * the same name. For example, id "argo" gives "HASHCODECACHE_argo" inside double quotes.
	 */
	protected String table_name_from_dataset(DefineDataSet d) {
		// table name should start by "HASHCODECACHE_" followed by the id of
		// the dataset
		// in double quotes to set it uppercase
		return "\"" + m_prefixe + d.getId() + "\"";
	}

	protected String table_name_from_dataset(String d) {
		// table name should start by "HASHCODECACHE_" followed by the id of
		// the dataset
		// in double quotes to set it uppercase
		return "\"" + m_prefixe + d + "\"";
	}

	/**
	 * If any step fails, m_datasets and co_pool are set to null and the error is logged. After
	 * that, every get_key_from_db call returns "". The pool is static, so each new instance
	 * replaces it for all instances.
	 */
	public HashCodeGenerationCache() {
		String driver = "org.hsqldb.jdbcDriver";

		try {
			if (m_jdbcDriverok == false) {
				// Loads the HSQLDB driver so DriverManager.getConnection in generateCache can find
				// it. m_jdbcDriverok gates every later admin operation.
				Class.forName(driver).newInstance();
				m_jdbcDriverok = true;
			}

			// get dataset definition
			m_datasets = get_datasets_definition();
			// get jdbc url : jdbc:hsqldb:file:/home/data/HashCodeCache
			m_db_url = DataSetManager.getInstance().getConfigProperty("HashkeyGenerationCache.jdbcUrl");
			// create the database directories if needed
			make_dirs_from_jdbc_url(m_db_url);

			// connection pool used to read keys from the cache
			co_pool = new DataSource();
			PoolProperties p = new PoolProperties();
			p.setUrl(m_db_url);
			p.setDriverClassName(driver);
			co_pool.setPoolProperties(p);

			EventBus.subscribe(OceanotronReloadEvent.class, this);
		} catch (Exception e) {
			logger.error("HashCodeGenerationCache() :\n " + e.toString());
			m_datasets = null;
			co_pool = null;
		}
	}

	/**
	 * save the DB into a file
	 * 
	 * @throws Exception
	 */
	protected void save_db() throws Exception {

		// Does nothing outside generateCache, because m_admin_connection is only set there.
		// CHECKPOINT makes HSQLDB write its in-memory state to its files. A failure is logged, not
		// thrown.
		if (!m_jdbcDriverok || m_admin_connection == null) {
			logger.error("HashCodeGenerationCache, unable to save");
			return;
		}

		PreparedStatement stmt = null;

		try {
			stmt = m_admin_connection.prepareStatement("CHECKPOINT");
			stmt.executeUpdate();
		} catch (Exception e) {
			logger.error("HashCodeGenerationCache, Saving database for cache : \n" + e.toString());
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception e) {
			stmt = null;
			logger.error("HashCodeGenerationCache, can't close PreparedStatement");
		}
	}

	/**
	 * Drop all the tables of the cache database
	 */
	protected void clear_db() {

		try {
			if (m_jdbcDriverok && m_admin_connection != null) {
				m_admin_connection.createStatement().executeUpdate("DROP SCHEMA PUBLIC CASCADE");
				logger.info("Dropped tables in HashCodeGeneration Cache");
			}
		} catch (Exception e) {
			logger.info("Problem dropping tables in HashCodeGeneration Cache : " + e.getMessage());
		}
	}

	/**
	 * A URL without ":file:" throws ArrayIndexOutOfBoundsException outside the try. That exception
	 * reaches the constructor's catch and disables the cache.
	 */
	protected void make_dirs_from_jdbc_url(String s) {
		// Param exemple : "jdbc:hsqldb:file:/home/data/HashCodeCache"
		// on veut "/home/data/HashCodeCache"
		String filePath = s.split(":file:")[1];

		// on enleve les parametres places apres le chemin (ex. ";shutdown=true")
		filePath = filePath.split(";")[0];

		// mkdirs returns false when the directory already exists, so only a real creation is
		// logged.
		try {
			// make directories if needed
			if (new File(filePath).mkdirs())
				logger.info("HashCodeGenerationCache : db directories created : " + filePath);

		} catch (Exception e) {
			logger.error("HashCodeGenerationCache.make_dirs_from_jdbc_url : " + "Impossible to create directory (" + filePath
					+ ") from jdbc url(" + s + ")");
		}

	}

	/**
	 * Existing tables and their rows are kept. id is the primary key, so each feature id holds at
	 * most one key. A failure for one dataset is logged and the loop goes on with the next.
	 */
	protected void update_tables() {
		// create a table to store new data in the index if it doesnt exists,
		// one table for each dataset
		for (int i = 0; i < m_datasets.size(); i++) {
			String stmt = "CREATE TABLE IF NOT EXISTS" + this.table_name_from_dataset(m_datasets.get(i)) + "( " + " id INT, "
					+ " key VARCHAR(255), " + " PRIMARY KEY(id) )";

			try {
				this.m_admin_connection.createStatement().executeUpdate(stmt);
				logger.info("Created new table if didnt exist" + this.table_name_from_dataset(m_datasets.get(i))
						+ " for HashCodeGeneration Cache");
			} catch (Exception e) {
				logger.info("failure new table " + this.table_name_from_dataset(m_datasets.get(i)) + " in HashCodeGeneration Cache");
				logger.info(e.toString());
			}

		}
	}

	/**
	 * Handle OceanotronReloadEvent
	 * 
	 * @param event
	 *            the event to process
	 */
	public void onEvent(Object event) {
		if (event instanceof OceanotronReloadEndedEvent) {
			logger.debug("get OceanotronReloadEndedEvent in StorageUnitCacheManager.onEvent");
		}
		// While the reload runs, get_key_from_db answers "" and caching in HashCodeGenerationImpl
		// is off. m_reloaded becomes true only if generateCache ends without an exception. Caching
		// is enabled again even after a failure.
		if (event instanceof OceanotronReloadEvent) {
			logger.debug("get OceanotronReloadEvent in StorageUnitCacheManager.onEvent");
			this.m_isreloading = true;
			this.m_reloaded = false;
			// stop la recuperation depuis HashCodeGenerationImpl
			HashCodeGenerationImpl.disable_caching();

			// create the cache by itself
			try {
				generateCache();
				this.m_reloaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.m_isreloading = false;
			// enable it again
			HashCodeGenerationImpl.enable_caching();
		}
	}

	/**
	 * Works in three steps per dataset. It scans all ids, computes keys only for ids not yet
	 * stored, then deletes rows whose id was not seen in the scan.
	 */
	protected void generateCache() throws Exception {

		if (!m_jdbcDriverok) {
			throw new Exception("HashCodeGenerationCache.generateCache : probleme de driver de bdd");
		}

		// new admin connection to DB
		m_admin_connection = DriverManager.getConnection(m_db_url, "sa", "");
		try {

		// get datasets definition
		m_datasets = get_datasets_definition();
		logger.info("datasets recup\u00e9r\u00e9s (" + m_datasets.size() + ").");

		// create a table to store new data in the index if it doesnt exists,
		// one table for each dataset
		update_tables();

		// init a new list of id's for indexation foreach dataset concerned
		Map< DefineDataSet, List<Integer> > new_ids = new HashMap<DefineDataSet, List<Integer> >();
		// Holds every id seen in this scan. The purge step keeps only these ids.
		for (int i = 0; i < m_datasets.size(); i++) {
			new_ids.put(m_datasets.get(i), new ArrayList<Integer>());
		}

		for (int i = 0; i < m_datasets.size(); i++) {
			logger.info("dataset " + i);
            
            
			List<String> ids_to_compute = new ArrayList<String>();

			// QUERY
			QueryVO query = new QueryVO(new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList());

			// Selecting only feature.id lets this first pass scan the ids without computing hash
			// keys.
			query.getSelectedParametersCriteria().add("feature.id");
			SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
			sessionManager.init(query, m_datasets.get(i).getId());

			FeatureResponseVO featureResponse = sessionManager.getNextFeatureFromChainProcess();

			// on retient les ids qui sont pass\u00e9s, on voit s'ils sont nouveaux
			// car on supprime ceux qui ne sont pas pass\u00e9s par l'algo
			while (!featureResponse.getStatus().equals(Status.COMPLETED) && featureResponse.getFeature() != null) {
				// keep id's
				String sid = featureResponse.getFeature().getId();
				try {

					// The table column is INT, so a non-numeric id throws here. It is then neither
					// recorded nor given a key.
					new_ids.get(m_datasets.get(i)).add(Integer.parseInt(sid));
					Long date = null; // don't use date field now
					if (check_if_new_entry(sid, date, m_datasets.get(i))) {
						ids_to_compute.add(sid);
					}
					logger.info("(SCAN)" + m_datasets.get(i).getId() +" - " + sid);
				} catch (Exception e) {
					// attention on se retrouve au final avec des donn\u00e9es
					// qu'il manque dans le syst\u00e8me ...
					logger.error("HashCodeGenerationCache.generateCache() the feature can't be read, " + "this will cause a lack of data in the cache");
				}
				featureResponse = sessionManager.getNextFeatureFromChainProcess();
			}

			logger.info("index \u00e0 update : " + ids_to_compute.toString());

			// The second query is restricted to the new ids, so keys are only computed for
			// features missing from the table.
			if (!ids_to_compute.isEmpty()) {
				// create new query to compute hash key in the same session
				query = new QueryVO(new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList());

				query.setIdCriteria(ids_to_compute);
				query.getSelectedParametersCriteria().add("feature.id");
				query.getSelectedParametersCriteria().add("feature.attribute.hash_key");
				sessionManager = ServiceLocator.instance().getSessionManager();
				sessionManager.init(query, m_datasets.get(i).getId());

				// iterator to compute hash keys
				featureResponse = sessionManager.getNextFeatureFromChainProcess();

				while (!featureResponse.getStatus().equals(Status.COMPLETED) && featureResponse.getFeature() != null) {
					// read the hash key computed for the feature
					String key = get_key_from_feature(featureResponse.getFeature());

					// An empty key writes no row. The id stays absent and is tried again at the
					// next reload.
					if (key.equals("")) {
						// skip data nothing to do ...
					} else {
						// add key in index file with ref of the file
						String sid = featureResponse.getFeature().getId();
						Long date = null;// don't use date now
						// The delete comes first because id is the primary key and the insert
						// would fail on a duplicate.
						delete_features(sid, m_datasets.get(i));
						add_feature(sid, m_datasets.get(i), key, date);
					}
					logger.info("(UPDATE)" + m_datasets.get(i).getId() +" - " + featureResponse.getFeature().getId());

					// get next feature
					featureResponse = sessionManager.getNextFeatureFromChainProcess();
				}
				save_db();
			}

			// purge old ids from db
			String stm = "SELECT id FROM " + table_name_from_dataset(m_datasets.get(i));
			// Any stored id missing from this scan is deleted, including ids whose read failed
			// above.
			ResultSet resultat = this.m_admin_connection.createStatement().executeQuery(stm);


			List<Integer> new_ids_dataset = new_ids.get(m_datasets.get(i));

			while (resultat.next()) {
				Integer id = resultat.getInt("id");
				// compare the new ids sweeped with the old ones registered in
				// DB if the id is not anymore present in dataset, delete its
				// related row
				if (!new_ids_dataset.contains(id)) {
					delete_features(id.toString(), m_datasets.get(i));
				}
			}
		}

		// This second checkpoint makes the purges durable. The one inside the loop only runs when
		// there were new keys.
		save_db();
		logger.info("\n\n\t\tCache for hash key generated\n\n");

		} finally {
			// ferme la connexion admin
			m_admin_connection.close();
		}
	}

	/**
	 * Returns true when the id has no row. Callers here always pass a null date, so only the id
	 * lookup is used.
	 */
	private boolean check_if_new_entry(String id, Long new_date, DefineDataSet dataset) throws Exception {
		// Look in db for id
		if (new_date == null) {
			String stm = "SELECT 1 FROM " + table_name_from_dataset(dataset) + " WHERE id=" + id;
			Statement st = this.m_admin_connection.createStatement();
			try {
				ResultSet resultat = st.executeQuery(stm);

				if (resultat.next()) {
					// already in db, no key computation needed
					return false;
				} else {
					// if not in db
					return true;
				}
			} finally {
				st.close();
			}
		} else {
			// avec la date
			String stm = "SELECT * FROM " + table_name_from_dataset(dataset) + " WHERE id=" + id;
			ResultSet resultat = this.m_admin_connection.createStatement().executeQuery(stm);

			// if date cache < date storage
			if (resultat.next()) {
				if (resultat.getDate("date") == null)
					return true;

				// TODO getDate renvoi une classe date et l'autre un long ...
				if (resultat.getDate("date").getTime() < new_date) {
					return true;
				} else {
					return false;
				}
			} else {
				// if not in db
				return true;
			}
		}

	}

	/**
	 * Failures are only logged, so generateCache goes on with the next feature.
	 */
	protected void delete_features(String id, DefineDataSet dataset) {
		try {// Supprimer la ligne si une entr\u00e9e
				// existait d\u00e9j\u00e0 (plus \u00e0 jour)
			String stm = "DELETE FROM " + this.table_name_from_dataset(dataset) + " WHERE id=" + id;
			Statement st = this.m_admin_connection.createStatement();
			try {
				st.executeUpdate(stm);
			} finally {
				st.close();
			}
		} catch (Exception e) {
			logger.warn("HashCodeGenerationCache.generateCache.delete_features : " + "problem deleting features in the cache" + e.toString());
		}
	}

	/**
	 * Only id and key are stored; date is not written. On failure the row is missing until the
	 * next reload.
	 */
	protected void add_feature(String id, DefineDataSet dataset, String key, Long date) {
		try {
			// on ecrit dans la table prevue pour le dataset
			String stmt = "INSERT INTO " + this.table_name_from_dataset(dataset) + "(id, key) VALUES (?, ?)";

			PreparedStatement insert = this.m_admin_connection.prepareStatement(stmt);
			try {
				insert.setInt(1, Integer.parseInt(id));
				insert.setString(2, key);
				insert.executeUpdate();
			} finally {
				insert.close();
			}
		} catch (Exception e) {
			logger.error("HashCodeGenerationCache.generateCache.add_feature() : " + "impossible to add feature in the index file.\n" + " bad id, bad dataset or other problem\n" + " details : " + e.getMessage());
		}
	}

	/**
	 * Reads the hash key stored in the optional metadata of the feature.
	 * 
	 * @param feature
	 *            the feature holding the key
	 * @return the key, or an empty string if there is none
	 */
	protected String get_key_from_feature(AbstractFeature feature) {
		if (feature == null) {
			logger.info("get_key_from_feature : null Feature in cache generation for hash key computation");
			return "";
		}

		String key = "";

		// Only these four feature types are read, so any other type yields "". A non-String
		// "hash_key" value throws ClassCastException.
		if (feature instanceof OceanotronProfileFeatureVO) {
			key = ((OceanotronProfileFeatureVO) feature).getOptionalMetadataMap().get("hash_key");
		} else if (feature instanceof OceanotronPointFeatureVO) {
			key = ((OceanotronPointFeatureVO) feature).getOptionalMetadataMap().get("hash_key");
		} else if (feature instanceof OceanotronPointSeriesFeatureVO) {
			key = ((OceanotronPointSeriesFeatureVO) feature).getOptionalMetadataMap().get("hash_key");
		} else if (feature instanceof OceanotronTrajectoryFeatureVO) {
			key = ((OceanotronTrajectoryFeatureVO) feature).getOptionalMetadataMap().get("hash_key");
		}

		if (key == null) {
			key = "";
			logger.info("null String key returned in get_key_from_feature() in cache generation for hash key computation");
		}

		return key;
	}

	/**
	 * Returns "" during a reload, when the id has no row, and on any error (for example a
	 * non-numeric sid or a null pool). Callers cannot tell these cases apart.
	 */
	public String get_key_from_db(String sid, String dataset_id) {
		// s\u00e9curit\u00e9 pour pas lire pendant l'update
		if (m_isreloading)
			return "";

		String result = "";
		Connection c = null;
		try {
			c = co_pool.getConnection();
			// resultat dans la table associ\u00e9e au dataset
			String stmt = "SELECT * FROM " + this.table_name_from_dataset(dataset_id) + " WHERE id=?";
			PreparedStatement select = c.prepareStatement(stmt);
			try {
				select.setInt(1, Integer.parseInt(sid));
				ResultSet resultat = select.executeQuery();

				if (resultat.next()) {
					result = resultat.getString("key");
				} else {
					result = "";
				}
			} finally {
				select.close();
			}

		} catch (Exception e) {
			result = "";
			logger.error("HashCodeGenerationCache.get_key_from_db() : " + e.toString());
		}
		// ferme la connexion
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				logger.error("HashCodeGenerationCache.get_key_from_db() " + ": close connection : " + e.toString());
			}

		}

		return result;
	}

	public boolean is_reloading() {
		return m_isreloading;
	}

	/**
	 * A dataset is added once per transformation unit whose bean is "HashCodeGeneration", so using
	 * it twice lists the dataset twice. An unknown unit ref throws a NullPointerException to the
	 * caller.
	 */
	protected List<DefineDataSet> get_datasets_definition() throws Exception{
		// on retient les datasets transformes qui utilisent la transformation HashCodeGeneration
		List<DefineDataSet> ret = new ArrayList<DefineDataSet>();

		Iterator<String> it = DataSetManager.getInstance().getAllDataSetsDefinition().keySet().iterator();

		// recherche dans tous les datasets
		while (it.hasNext()) {
			DefineDataSet def_dataset = DataSetManager.getInstance().getAllDataSetsDefinition().get(it.next());

			// only transformed datasets
			if (def_dataset.getType().equals(DataSetType.TRANSFORMED)) {

				for (int i = 0; i < def_dataset.getUseTransformationUnitCount(); i++) {
					String ref = def_dataset.getUseTransformationUnit(i).getRef();

					DefineTransformationUnit def_transfo = DataSetManager.getInstance().getTranformUnitsDefinition(ref);

					String className = "HashCodeGeneration";

					if (def_transfo.getBean().equals(className)) {
						ret.add(def_dataset);
					}

				}

			}
		}
		return ret;
	}

	/**
	 * Stays false from construction until the first reload that ends without an exception.
	 */
	public boolean is_ok() {
		return m_reloaded;
	}
}
