package com.belbeno.nexpose.datastore;

import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.StaticLocaleProvider;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.StaticUserIDProvider;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nex.system.db.connection.ConnectionPoolConfig;
import com.belbeno.nex.system.db.datasource.AdminDataSource;
import com.belbeno.nex.system.db.datasource.SiloDataSource;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.util.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.dbcp2.PoolingDriver;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Static holder for the administrative PostgresDB, the per-silo PostgresDBs and the DBCP pools
 * registered under one pooling driver. Pools are created on first request and tracked by name in
 * ms_registeredPools.
 */
public class DBManager {
	// Number of connections allowed in administrative (multi-tenant) pool. -1 for unlimited
	public static final int ADMIN_POOL_DEFAULT_MAXIMUM_CONNECTIONS = -1;

	// Number of connections allowed in each pool. -1 for unlimited
	public static final int SILO_POOL_DEFAULT_MAXIMUM_CONNECTIONS = -1;

	// Choose an arbitrary magic number for pooled prepared statements
	public static final int PREPARED_STATEMENT_POOL_DEFAULT_MAXIMUM_SIZE = 256;

	// Property for time in between polls of idle Conn in millis (for now it defaults to '-1' unless set)
	private static final String EVICTION_THREAD_TIME_DELAY_PROPERTY = "com.belbeno.nexpose.datastore.connection.evictionThreadTime";

	// Property for time the Connection is idle before being eligible for eviction in millis
	private static final String EVICTION_THREAD_OBJECT_IDLE_TIMEOUT_PROPERTY = "com.belbeno.nexpose.datastore.eviction.connection.threadIdleTimeout";

	/**
	 * The pooling driver name to be used for DB connection pools. It is expected that each Nexpose instance has one
	 * pooling driver.
	 */
	private static final String POOLING_DRIVER_NAME = "jdbc:apache:commons:dbcp:";

	/**
	 * The base name to be used when naming silo pools.
	 */
	static final String SILO_POOL_BASE = "silo-";

	/**
	 * The base name for the CI silo pools.
	 */
	static final String CI_SILO_POOL_BASE = "ci-silo-";

	/**
	 * The name to use for the shared administrative pool.
	 */
	static final String ADMIN_POOL_NAME = "nexpose-admin";

	/**
	 * The URL of the administrative users database.
	 */
	private static final String ADMIN_POOL_URL = POOLING_DRIVER_NAME + ADMIN_POOL_NAME;

	/**
	 * The base URL to use to connect to tenant pools.
	 */
	private static final String POOL_BASE_URL = POOLING_DRIVER_NAME;

	// Name of the administrative pool, which does not pool prepared statements.
	private static final String ADMIN_POOL = "nexpose-admin";

	// Maximum connections setting for the tenant pools.
	private static int ms_siloMaxConn = SILO_POOL_DEFAULT_MAXIMUM_CONNECTIONS; // Default is -1, unlimited

	// Maximum connection setting for the administrative pool
	private static int ms_adminMaxConn = ADMIN_POOL_DEFAULT_MAXIMUM_CONNECTIONS; // Default is -1, unlimited

	// Maximum number of prepared statements we'll pool.
	private static int ms_statementPoolMaxSize = PREPARED_STATEMENT_POOL_DEFAULT_MAXIMUM_SIZE;

	// The administrative embedded database.
	private static PostgresDB ms_db;

	// Secret decryptor for decrypting connection information.
	private static SecretDecryptor ms_secretDecryptor;

	// Map of Silo ID to an actual PostgresDB so connections can be created and closed.
	private static Map<SiloID, PostgresDB> ms_siloDBs = Collections.synchronizedMap(new HashMap());

	// The root directory for the database itself.
	private static File ms_rootDir;

	// The pooling driver all pools are registered with
	private static PoolingDriver ms_driver;

	// Names of the registered pools
	private static Set<String> ms_registeredPools = new HashSet();

	///////////////////////////////////////////////////////////////////////////
	// Public methods for initializing the database layer & requesting connections. 
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Initializes the database layer. Does nothing if it is already initialized.
	 * @param p_rootDir The root directory for the database itself.
	 * @param p_config
	 * @param p_poolConfig
	 * @param p_secretDecryptor
	 * @throws IOException
	 * @throws SQLException
	 */
	public static synchronized void initialize(File p_rootDir, DBConfig p_config, ConnectionPoolConfig p_poolConfig,
			SecretDecryptor p_secretDecryptor) throws IOException, SQLException {
		// Only the first call takes effect; later calls keep the first root directory, decryptor
		// and pool sizes.
		if (ms_db != null) {
			// DB is already initialized
			return;
		}

		// ms_db is null here, so this builds a new PostgresDB and starts it when it is embedded.
		ms_db = getDB(p_config, p_rootDir);
		if (!ms_db.exists()) {
			// The database is created only when missing, so existing data is kept.
			ms_db.create();
		}

		ms_secretDecryptor = p_secretDecryptor;
		ms_rootDir = p_rootDir;

		// Override the defaults with the pool configuration.
		ms_adminMaxConn = p_poolConfig.getMaximumAdminDBConnectionPoolSize();
		// These limits are read when a pool is registered, so pools registered before this point
		// keep the earlier values.
		ms_siloMaxConn = p_poolConfig.getMaximumSiloDBConnectionPoolSize();
		ms_statementPoolMaxSize = p_poolConfig.getMaximumPreparedStatementPoolSize();
	}

	/**
	 * Retrieves the PostgresDB instance used by the system.
	 * @return The PostgresDB instance, or null if not initialized.
	 */
	public static PostgresDB getDB() {
		return ms_db;
	}

	/**
	 * Convenience method for getting a {@linkplain PostgresDB}. Returns the administrative database if it is already
	 * initialized, otherwise creates one with a startup attempt.
	 * @param p_config
	 * @param p_rootDir
	 * @return The database object.
	 * @throws SQLException
	 * @throws IOException
	 */
	public static PostgresDB getDB(DBConfig p_config, File p_rootDir) throws SQLException, IOException {
		// Once ms_db is set, the arguments are ignored, even if they describe a different
		// database.
		return ms_db != null ? ms_db : getDB(p_config, p_rootDir, true);
	}

	/**
	 * Convenience method for getting a {@linkplain PostgresDB} with optional startup.
	 * Performs validation on embedded parameter.
	 * @param p_config The DBConfig object obtained from nsc.xml
	 * @param p_rootDir The root directory to store the database in
	 * @param p_startDb True indicates Postgres should be startup if it should be embedded.
	 * @return The database object.
	 * @throws SQLException
	 * @throws IOException
	 */
	public static PostgresDB getDB(DBConfig p_config, File p_rootDir, boolean p_startDb) throws SQLException,
			IOException {
		PostgresDB db = new PostgresDB(p_rootDir, p_config);
		String host = p_config.getHost();

		// An embedded database must be on a local host; a remote host with embedded set is
		// rejected before anything is started.
		boolean isLocalAddress = NetUtils.isLocalAddress(NetUtils.parseAddress(host));
		boolean dbEmbedded = p_config.isEmbedded();
		if (!isLocalAddress && dbEmbedded) {
			throw new IllegalArgumentException("Database is set as embedded but the DB host from nsc.xml (" + host
					+ ") is not local.");
		}

		// A non-embedded database is never started here, only logged. An embedded one with
		// p_startDb false is neither started nor logged.
		if (p_startDb && dbEmbedded) {
			db.startupDBSystem();
		} else if (!dbEmbedded) {
			LoggerConstants.DEFAULT_LOGGER.info("Not starting database: embedded value set to false in nsc.xml.");
		}

		return db;
	}

	/**
	 * Retrieves a connection to the administrative database.
	 * @return A connection to the administrative database.
	 * @throws SQLException
	 */
	public static Connection getAdminConnection() throws SQLException {
		return getAdminDataSource().getConnection();
	}

	public static AdminDataSource getAdminDataSource() throws SQLException {
		// A null silo ID gives an admin DataSource with no seeded silo.
		return new AdminDataSource(getAdminDataSourceInternal(), null);
	}

	/**
	 * Retrieves a {@link javax.sql.DataSource} to the administrative database that is bound to a SiloID.
	 * @return A DataSource to the administrative database (with a seeded Silo ID).
	 * @throws SQLException
	 */
	public static AdminDataSource getAdminDataSource(SiloID siloID) throws SQLException {
		return new AdminDataSource(getAdminDataSourceInternal(), siloID);
	}

	/**
	 * Retrieves an appropriate {@link javax.sql.DataSource} depending on the user logged in.
	 * For the system user and superusers, the admin pool is used.
	 * @param siloIdProvider
	 * @param userIDProvider
	 * @return the appropriate DataSource
	 * @throws SQLException
	 */
	public static DataSource getAdminDataSource(ISiloIDProvider siloIdProvider,
			IRequestUserProvider userIDProvider) throws SQLException {
		User currentUser = userIDProvider.getUser();
		SiloID siloID = siloIdProvider.getID();
		// Superusers and the system user get the admin pool with the silo ID seeded; every other
		// user goes through the silo pool.
		return currentUser.isSuperUser() || currentUser.getID().equals(SystemUserID.SYSTEM_USER_ID)
				? getAdminDataSource(siloID) : getSiloDataSource(siloID);
	}

	/**
	 * Retrieves a connection to a schema associated with specified silo. Users connecting through this method are
	 * subject to our containers permissions.
	 * @param p_siloID The silo whose schema is being queried for.
	 * @return A connection to a schema associated with specified silo.
	 * @throws SQLException
	 */
	public static Connection getSiloConnection(SiloID p_siloID) throws SQLException {
		return getSiloDataSource(p_siloID).getConnection();
	}

	/**
	 * Retrieves a DataSource to a schema associated with the specified silo. Users connecting through this method are
	 * subject to our containers permissions.
	 * @param p_siloID The silo whose schema is being queried for.
	 * @return A connection to a schema associated with specified silo.
	 * @throws SQLException
	 */
	public static SiloDataSource getSiloDataSource(SiloID p_siloID) throws SQLException {
		// Registering first makes sure the named pool exists before the lookup. The first call for
		// a silo may also start that silo's database.
		registerSiloPool(p_siloID);
		PoolingDriver poolingDriver = (PoolingDriver) DriverManager.getDriver(POOL_BASE_URL);
		// The pool name "silo-" + silo ID must match the name built in registerSiloPool and
		// closeSiloPool.
		return new SiloDataSource(new PoolingDataSource(poolingDriver.getConnectionPool(SILO_POOL_BASE + p_siloID)));
	}

	/**
	 * Retrieves a {@link javax.sql.DataSource} from a separate CI pool for the specified silo.
	 * @param p_siloID The Silo ID the pool is created for.
	 * @return A DataSource to the schema associated with the specified silo.
	 * @throws SQLException
	 */
	@Deprecated
	public static DataSource getSiloDataSourceForCI(SiloID p_siloID) throws SQLException {
		// The CI pool is registered under the "ci-silo-" name but uses the same silo database,
		// search path and connection limit as the regular silo pool.
		registerCISiloPool(p_siloID);
		PoolingDriver poolingDriver = (PoolingDriver) DriverManager.getDriver(POOL_BASE_URL);
		return new PoolingDataSource(poolingDriver.getConnectionPool(CI_SILO_POOL_BASE + p_siloID));
	}

	/**
	 * Retrieves a {@link javax.sql.DataSource} based on the silo & user ID providers. The system user gets an
	 * administrative DataSource.
	 * @param siloIdProvider
	 * @param userIdProvider
	 * @return
	 * @throws SQLException
	 */
	public static DataSource getDataSource(ISiloIDProvider siloIdProvider,
			IUserIDProvider userIdProvider) throws SQLException {
		SiloID siloID = siloIdProvider.getID();
		// Only the system user gets the admin DataSource here; superuser status is not checked.
		return userIdProvider.getID() == SystemUserID.SYSTEM_USER_ID ? getAdminDataSource(siloID)
				: getSiloDataSource(siloID);
	}

	/**
	 * Handles the removal of the specified silo & its database connection from the current list.
	 * This is used for deleting the DB for the silo or anything else requiring a full break from connections associated with the silo.
	 * @param p_siloID The id of the silo to close the database for.
	 */
	public static void removeSiloDB(SiloID p_siloID) {
		//Sanity check
		if (p_siloID == null) {
			// A null ID is ignored here, whereas closeSiloPool would throw for it.
			return;
		}
		//Remove the silo
		synchronized (ms_siloDBs) {
			// The map entry is dropped without shutting down its PostgresDB; only the "silo-" pool
			// is closed below, and a CI pool for the silo stays registered.
			ms_siloDBs.remove(p_siloID);
		}

		//Ensure that any connections from silo are cleared from memory
		try {
			closeSiloPool(p_siloID);
		} catch (SQLException ex) {
			// The failure is logged, not rethrown, so the map entry stays removed either way.
			LoggerConstants.DEFAULT_LOGGER.warn("Unable to close connections associated with silo {} after delete.",
					p_siloID, ex);
		}
	}

	/**
	 * This should only be called when the application is shutting down itself.
	 * @throws SQLException
	 */
	public static void shutdownDBSystem() throws SQLException {
		//Handle main db's shutdown sequence
		if (ms_db != null) {
			LoggerConstants.DEFAULT_LOGGER.info("Shutting down database system...");
			ms_db.shutdownDBSystem();
			// Clearing ms_db lets initialize run again after a shutdown.
			ms_db = null;
		}

		//Handle each silo's db shutdown sequence
		synchronized (ms_siloDBs) {
			// The map lock is held while each silo database shuts down, so getSiloDB blocks until
			// this finishes. If one shutdown throws, the map is not cleared and the pools stay
			// open.
			for (PostgresDB tempDB : ms_siloDBs.values()) {
				if (null != tempDB) {
					LoggerConstants.DEFAULT_LOGGER.info("Shutting down silo database system...");
					tempDB.shutdownDBSystem();
				}
			}
			ms_siloDBs.clear();
		}
		// Pools are closed only after the databases are shut down.
		shutdownDB();
	}

	/**
	 * This should only be called when the application is shutting down itself.
	 * @throws SQLException
	 */
	public static void shutdownDB() throws SQLException {
		shutdownPools();
	}

	///////////////////////////////////////////////////////////////////////////
	// Private methods 
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the database for the given silo. This method will open the silo DB if it has not already been opened.
	 * @param p_siloID The ID of the silo for which a PostgresDB object is being queried for.
	 * @return The Postgres database associated with the specified silo ID.
	 * @throws SQLException
	 */
	private static PostgresDB getSiloDB(SiloID p_siloID) throws SQLException {

		try {
			PostgresDB postgresDb = null;
			// Lookup and startup both run under the map lock, so a silo's database is never
			// started twice. It also means startups for different silos run one at a time.
			synchronized (ms_siloDBs) {
				postgresDb = ms_siloDBs.get(p_siloID);

				//this implies it isn't in the map so it hasn't been started yet.
				if (null == postgresDb) {
					// need to start up the database for the given silo.
					SiloRepository siloRepository = new SiloRepository();
					// Silo connection settings are read from the admin database as the system
					// user, which may register the admin pool. Callers already hold
					// ms_registeredPools, so the lock order is ms_registeredPools, then
					// ms_siloDBs; code that nests them the other way can deadlock.
					siloRepository.setDataSource(DBManager.getAdminDataSource());
					siloRepository.setLocaleProvider(new StaticLocaleProvider(Locale.US));
					siloRepository.setUserIDProvider(new StaticUserIDProvider(SystemUserID.SYSTEM_USER_ID));
					siloRepository.setSecretDecryptor(ms_secretDecryptor);

					DBConfig dbConfig = siloRepository.getDBConfig(p_siloID);

					// Passing true starts the silo database if it is embedded.
					postgresDb = getDB(dbConfig, ms_rootDir, true);

					ms_siloDBs.put(p_siloID, postgresDb);

				}
			}
			return postgresDb;
		} catch (IOException | QueryParseException ex) {
			// IO and parse failures are wrapped so callers only deal with SQLException.
			throw new SQLException(ex);
		}
	}

	private static DataSource getAdminDataSourceInternal() throws SQLException {
		// This relies on ms_db, so initialize must have run before the first admin request.
		registerAdminPool();
		PoolingDriver poolingDriver = (PoolingDriver) DriverManager.getDriver(ADMIN_POOL_URL);
		// Each call builds a new wrapper around the same named pool.
		return new PoolingDataSource(poolingDriver.getConnectionPool(ADMIN_POOL_NAME));
	}

	/**
	 * Registers a pool for the administrative database.
	 * @throws SQLException
	 */
	private static void registerAdminPool() throws SQLException {
		// The check and the registration share one lock so a name is registered only once.
		// initializePool takes the same lock again, which is allowed because Java monitors are
		// reentrant.
		synchronized (ms_registeredPools) {
			if (!ms_registeredPools.contains(ADMIN_POOL_NAME)) {
				initializePool(ADMIN_POOL_NAME, ms_adminMaxConn, ms_db);
			}
		}
	}

	/**
	 * Registers a pool for the specified silo.
	 * @param p_siloID The silo ID associated with the pool being registered.
	 * @throws SQLException
	 */
	private static void registerSiloPool(SiloID p_siloID) throws SQLException {
		String poolName = SILO_POOL_BASE + p_siloID.toString();
		synchronized (ms_registeredPools) {
			if (!ms_registeredPools.contains(poolName)) {
				// The pool name uses SiloID.toString(); closeSiloPool must build the same string.
				initializeSiloPool(poolName, ms_siloMaxConn, getSiloDB(p_siloID), p_siloID);
			}
		}
	}

	private static void registerCISiloPool(SiloID p_siloID) throws SQLException {
		String poolName = CI_SILO_POOL_BASE + p_siloID.toString();
		synchronized (ms_registeredPools) {
			if (!ms_registeredPools.contains(poolName)) {
				initializeSiloPool(poolName, ms_siloMaxConn, getSiloDB(p_siloID), p_siloID);
			}
		}
	}

	/**
	 * Creates a JDBC connection pool with the given unique name whose connections use the global & administrative
	 * schemas.
	 * @param p_poolName A unique name for the pool.
	 * @param p_maxTotal The maximum number of connections in the pool.
	 * @param p_db The database the pool connects to.
	 * @throws SQLException
	 */
	private static void initializePool(String p_poolName, int p_maxTotal,
			PostgresDB p_db) throws SQLException {
		// Admin connections resolve unqualified names in the global schema, then the admin schema.
		initializePool(
				p_poolName,
				p_maxTotal,
				p_db,
				com.belbeno.lang.Collections.setOf("SET search_path = " + new SearchPath(Schema.GLOBAL_SCHEMA,
						Schema.ADMIN_SCHEMA).getPath()));
	}

	private static void initializeSiloPool(String p_poolName, int p_maxTotal, PostgresDB p_db,
			SiloID p_siloID) throws SQLException {
		// Silo connections look in the silo's own schema first, then global, then admin.
		initializePool(
				p_poolName,
				p_maxTotal,
				p_db,
				com.belbeno.lang.Collections.setOf("SET search_path = " + new SearchPath(new SiloSchema(p_siloID),
						Schema.GLOBAL_SCHEMA, Schema.ADMIN_SCHEMA).getPath()));
	}

	/**
	 * Creates a connection pool and registers it with the pooling driver.
	 * @param p_poolName A unique name for the pool.
	 * @param p_maxTotal The maximum number of connections in the pool.
	 * @param p_db The database the pool connects to.
	 * @param p_prepStmts SQL run when a connection is initialized.
	 * @throws SQLException
	 */
	private static void initializePool(String p_poolName, int p_maxTotal, PostgresDB p_db,
			Collection<String> p_prepStmts) throws SQLException {
		try {
			// Every pool passes this same ObjectName.
			ObjectName stats = new ObjectName("com.belbeno.nexpose.datastore:type=PoolableConnectionFactory");
			PoolableConnectionFactory connFactory = new PoolableConnectionFactory(
					p_db.getConnectionFactory(new Properties[0]), stats);
			GenericObjectPool connPool = new GenericObjectPool(connFactory);
			// A negative value such as the default -1 means no limit in GenericObjectPool.
			connPool.setMaxTotal(p_maxTotal);
			connPool.setBlockWhenExhausted(true);
			// Blocking with a wait of -1 makes a borrow from an exhausted pool wait indefinitely.
			connPool.setMaxWaitMillis(-1);

			// Eviction settings can be overridden by system properties.
			connPool.setMinEvictableIdleTimeMillis(PropertyUtils.getLong(EVICTION_THREAD_OBJECT_IDLE_TIMEOUT_PROPERTY,
					Long.MIN_VALUE, Long.MAX_VALUE, 1800000, LoggerConstants.DEFAULT_LOGGER_LOGSINK));
			long evictionThreadTime = PropertyUtils.getLong(EVICTION_THREAD_TIME_DELAY_PROPERTY, Long.MIN_VALUE,
					Long.MAX_VALUE, -1, LoggerConstants.DEFAULT_LOGGER_LOGSINK);
			// Eviction is configured only when the delay property is set to a value other than -1.
			// A non-positive value is still passed through, and the pool starts no evictor for it.
			if (evictionThreadTime != -1) {
				connPool.setTimeBetweenEvictionRunsMillis(evictionThreadTime);
				connPool.setEvictionPolicyClassName("org.apache.commons.pool2.impl.DefaultEvictionPolicy");
			}

			// The factory needs the pool so that closed connections are returned to it.
			connFactory.setPool(connPool);
			// The search_path SQL runs once for each new physical connection, not on every borrow.
			connFactory.setConnectionInitSql(p_prepStmts);
			// ADMIN_POOL equals ADMIN_POOL_NAME, so only the admin pool skips statement pooling.
			connFactory.setPoolStatements(!ADMIN_POOL.equals(p_poolName));
			connFactory.setMaxOpenPrepatedStatements(ms_statementPoolMaxSize);
			connFactory.setDefaultReadOnly(false);
			connFactory.setDefaultAutoCommit(true);
			connFactory
					.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			try {
				// load the DBCP pooling driver
				Class.forName("org.apache.commons.dbcp2.PoolingDriver");
			} catch (ClassNotFoundException cnfe) {
				LoggerConstants.DEFAULT_LOGGER.error("Unable to load DBCP class", cnfe);
				throw new SQLException(cnfe);
			}
			// register our pool with the driver
			ms_driver = (org.apache.commons.dbcp2.PoolingDriver) DriverManager
					.getDriver(POOL_BASE_URL);
			ms_driver.registerPool(p_poolName, connPool);
			synchronized (ms_registeredPools) {
				// The name is recorded only after a successful registration, so a failed attempt
				// is retried on the next request.
				ms_registeredPools.add(p_poolName);
			}
		} catch (MalformedObjectNameException ex) {
			LoggerConstants.DEFAULT_LOGGER.error("Unable register database connection pool.", ex);
			throw new SQLException(ex);
		}
	}

	/**
	 * Closes all registered pools to the database(s) used by this instance of Nexpose.
	 * @throws SQLException
	 */
	private static void shutdownPools() throws SQLException {
		PoolingDriver dataDriver = (PoolingDriver) DriverManager.getDriver(POOL_BASE_URL);
		synchronized (ms_registeredPools) {
			Iterator<String> it = ms_registeredPools.iterator();
			while (it.hasNext()) {
				String pool = it.next();
				try {
					dataDriver.closePool(pool);
					// A pool that fails to close stays in the set, so a later shutdown tries it
					// again.
					it.remove();
				} catch (SQLException ex) {
					LoggerConstants.DEFAULT_LOGGER.error("Error encountered when closing connection pool: {}.", pool,
							ex);
				}
			}
		}
	}

	/**
	 * Closes a silo-specific registered pool to the database; used when a silo is removed.
	 * @throws SQLException
	 */
	private static void closeSiloPool(SiloID p_siloID) throws SQLException {
		if (null == p_siloID) {
			// Unlike removeSiloDB, this throws on null.
			throw new IllegalArgumentException("Silo ID cannot be null.");
		}
		PoolingDriver dataDriver = (PoolingDriver) DriverManager.getDriver(POOL_BASE_URL);
		String pool = SILO_POOL_BASE + p_siloID.toString();
		synchronized (ms_registeredPools) {
			dataDriver.closePool(pool);
			// If closePool throws, the name stays registered.
			ms_registeredPools.remove(pool);
		}
	}
}
