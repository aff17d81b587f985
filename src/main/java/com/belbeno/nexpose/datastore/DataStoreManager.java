/*
 * Gives one user or one silo a handle on the database: a lazily opened JDBC connection, its own
 * copies of the named queries in queries.xml, and repositories built on demand around this
 * manager. An instance is made for the session's signed-in user and kept in the HTTP session, for
 * the superuser, or for a given silo. Its type decides whether getConnection asks DBManager for an
 * admin or a silo connection. Callers either bracket work with xact_start and xact_commit or
 * xact_rollback, or pair getConnection with returnConn. Parsed query files sit in a static cache
 * shared by all instances.
 */
package com.belbeno.nexpose.datastore;

import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.discovery.repo.DiscoveryAssetRepository;
import com.belbeno.nexpose.node.repo.NodeRepository;
import com.belbeno.nexpose.policy.repo.PolicyBenchmarkRepository;
import com.belbeno.nexpose.policy.repo.PolicyRepository;
import com.belbeno.nexpose.report.repo.ReportTemplateRepository;
import com.belbeno.nexpose.repositories.LegacyQueryFileLoader;
import com.belbeno.nexpose.scan.repo.IScanTemplateRepository;
import com.belbeno.nexpose.scan.repo.ScanRepository;
import com.belbeno.nexpose.scan.repo.ScanTemplateRepository;
import com.belbeno.nexpose.tenant.repo.SiloRepository;
import com.belbeno.util.ObjectUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class DataStoreManager implements AutoCloseable
{

    /**
     * ADMIN connections come from DBManager.getAdminConnection and SILO ones from
     * DBManager.getSiloConnection for m_siloID; see getConnection.
     */
    private enum DSM_TYPE{ADMIN,SILO};
    
    /**
     * Session attribute under which getInstance(HttpSession) stores and finds the manager, so one
     * session reuses one instance.
     */
    private static final String DSM_SESSION_ATTRIBUTE_NAME = "nsc.dsm";
    
    //use setter and getter
    private static File ms_queryDir;
    
    /**
     * 0 means no user was resolved, which the session constructor checks to close itself. -1 marks
     * managers built without a session, which isNexposeAdmin treats as admin.
     */
    private int m_userID = 0;
    private int m_isAdminCached = -1; // initially neither cached, 0 not admin ,1 is admin;
    /**
     * Parsed query files keyed by file name, shared by every instance and guarded by synchronizing
     * on this map; loadNamedQueryFile fills it once per name.
     */
    private static Map<String, LegacyPreparedStatementFactoryReloadingQueryMap>
    	ms_repoStatementMap = new HashMap<>();

    /**
     * This instance's own clones of the queries.xml statement factories, looked up by
     * getStatementFactory and set to null by close.
     */
    private LegacyPreparedStatementFactoryReloadingQueryMap m_stmtFactoryMap;

    /**
     * Opened by getConnection and held until returnConn, xact_rollback, xact_commit(true),
     * setLoginSiloID or close releases it.
     */
    private Connection m_conn; 
    private PreparedStatement m_queryStatistics;

    /**
     * Every repository made by the getters below, so closeStatements and close can close them
     * together.
     */
    private List<AutoCloseable> m_repos;
    
    private ReportTemplateRepository m_reportTemplateRepo;
    private SiloRepository m_siloRepo;
    private ScanTemplateRepository m_scanTemplateRepository;
    private ScanRepository m_scanRepo;
    private DiscoveryAssetRepository m_discoveredAssetRepository;
    private NodeRepository m_nodeRepository;
    private PolicyBenchmarkRepository m_policyBenchmarkRepo;
    private PolicyRepository m_policyRepo;

    private SiloID m_siloID;
    
    private DSM_TYPE m_connType = DSM_TYPE.ADMIN;
    
    //constructors////////////////////////////////////////////////////////////
    
    private DataStoreManager(HttpSession session) throws DataStoreException, SQLException
    {    	
    	// The finally block closes the manager only while m_userID is still 0, that is when no
    	// user was found or the ID could not be read.
    	try
    	{
	        // The user stored in the session wins; the security context is only the fallback.
	        User user = (User)session.getAttribute("nexpose.user");
	        if(user==null)
	            user = SecurityContextHolderFacade.getUser();
	
	        if(user==null)
	            throw new DataStoreException("Session is not authenticated.");
	        
	        // The ID is cast to Integer, so an ID of another type throws ClassCastException here.
	        m_userID = (Integer)user.getID().getID();
	        
	        initializeDSM();

	        // As with the user, the session's silo wins over the one in the security context.
	        m_siloID = (SiloID)session.getAttribute("nexpose.silo.id");
	        if(m_siloID==null)
	            m_siloID = SecurityContextHolderFacade.getSiloID();
	
	        // No silo is allowed only for superusers, and every user must also pass hasSiloAccess
	        // for the resolved silo.
	        if((m_siloID==null && !user.isSuperUser()) || !user.hasSiloAccess(m_siloID))
	        {
	            throw new DataStoreSecurityException("User not authorized.");
	        }
	
	        // Superusers get admin connections, with the silo schema added to the search path when
	        // a silo is set; others are confined to silo connections.
	        if(user.isSuperUser())
	        {
	            m_connType = DSM_TYPE.ADMIN;
	        }
	        else
	        	m_connType = DSM_TYPE.SILO;
    	}
        finally
        {
        	if(m_userID==0)
        		close();
        }
    }
    
    /**
     * Superuser manager without a session: ID -1 makes isNexposeAdmin return true with no query,
     * and with no silo getConnection sets no search path.
     */
    private DataStoreManager() throws DataStoreException, SQLException
    { 
    	
    	//superuser
        m_userID = -1;
        m_siloID = null;
        m_connType = DSM_TYPE.ADMIN;
        
        initializeDSM();
    }
    
    /**
     * Silo manager without a session: ID -1 still counts as admin, but connections come from
     * DBManager.getSiloConnection for the given silo.
     */
    private DataStoreManager(SiloID siloID) throws DataStoreException, SQLException
    {
    	
        //silo user
        m_userID = -1;
        m_siloID = siloID;
        m_connType = DSM_TYPE.SILO;
        
        initializeDSM();

    }   
    
    //other stuff//////////////////////////////////////////////////////////////

    public synchronized void xact_start() throws SQLException
    {
        // A held connection with auto-commit off means a transaction is already open, so nesting
        // is refused.
        if (m_conn != null && !m_conn.getAutoCommit())
        {	
            throw new SQLException("DSM is already in another transaction");
        }
        
        // Turning off auto-commit also keeps returnConn from releasing this connection until
        // commit or rollback.
        m_conn = getConnection();
        m_conn.setAutoCommit(false);
    }
    
    public synchronized void xact_commit() throws SQLException
    {
        // Does nothing unless a transaction is open; when it commits, the connection is always
        // handed back.
        if(!m_conn.getAutoCommit())
        	xact_commit(true);
    }
    
    public synchronized void xact_commit(boolean return_connection) throws SQLException
    {
	    // Auto-commit is restored before returning the connection, since returnConn only closes
	    // connections in auto-commit mode; pass false to keep the connection.
	    m_conn.commit();
	    m_conn.setAutoCommit(true);
        if (return_connection)
        	returnConn();
    }

    public synchronized void xact_rollback() throws SQLException
    {	    	
        // Rollback runs only inside a transaction, but the connection is returned either way.
        if(!m_conn.getAutoCommit())
        {
        	m_conn.rollback();
        	m_conn.setAutoCommit(true);
        }
        returnConn();
    }
    
    public synchronized Connection getConnection() throws SQLException
    {
    	
        // Opens the connection only once; later calls get the same one until it is released.
        if(m_conn==null)
        {
            switch (m_connType)
            {
            		case ADMIN:
            	        m_conn =  DBManager.getAdminConnection();
            	        // For an admin connection tied to a silo, the schema list puts the silo
            	        // schema ahead of the global and admin schemas.
            	        if(m_siloID!=null)
                            Postgres.setSearchPath(m_conn, 
                                    new ISchema[]{new SiloSchema(m_siloID),
                                            Schema.GLOBAL_SCHEMA,
                                            Schema.ADMIN_SCHEMA});
            			break;
            		case SILO:
            	        // Silo connections come from DBManager per silo; no search path is set
            	        // here.
            	        m_conn = DBManager.getSiloConnection(this.m_siloID);
            			break;
	            default:
	                throw new IllegalStateException("Invalid DSM connection type.");            		
            }
        }
        
        return m_conn;
    }

    /**
     * Returns the DSM's connection to the connection pool. This function should be called from a finally
     * block whenever a call to getConnection is made.
     */
    public synchronized void returnConn()
    {
    	try {
            // A connection with auto-commit off is kept, so calling this from a finally block
            // cannot cut an open transaction short.
            if (m_conn != null && m_conn.getAutoCommit())
            {            
                // Statements and repositories are closed before their connection but stay
                // registered for use with the next one.
                closeStatements();
                try {
                    m_conn.close();
                } finally {
                    // Cleared even if close throws, so the next getConnection opens a fresh
                    // connection.
                    m_conn = null;
                }
            }
        } catch (SQLException e) {
            // SQL errors are logged, not thrown, so the finally block that called this is not
            // interrupted.
            LoggerConstants.DEFAULT_LOGGER.warn("Error detected trying to return the connection", e);
        }
    }

    @Override
    public synchronized void close() throws SQLException
    {
        try
        {
	        if (m_queryStatistics != null)
	        {
	            m_queryStatistics.close();
	        }
	        
	        if( m_stmtFactoryMap != null )
	        {
	        	// Unlike closeStatements, each factory is reset and the map discarded, so no query
	        	// can be looked up after close.
	        	for(LegacyPreparedStatementFactory stmt : m_stmtFactoryMap.values())
	        	{
	        		stmt.reset();
	        	}
	        	m_stmtFactoryMap.clear();
	        	m_stmtFactoryMap = null;
	        }

	        if(m_repos != null)
	        {
	        	try
	        	{
		        	// If one repository fails to close, the rest are skipped and the error is
		        	// rethrown as SQLException; the finally block still closes the connection.
		        	for (AutoCloseable repo : m_repos)
		        	{
		        		repo.close();
		        	}
		        	m_repos.clear();
				}
	        	catch (Exception e)
				{
					throw new SQLException(e);
				}
	        }
        }
        finally
        {
        	// The connection is closed whatever its transaction state and whatever failed above.
        	if(m_conn != null)
        	{
            	try
            	{
                	m_conn.close();
            	}
            	finally
            	{
                	m_conn = null;
            	}
        	}
        }
    }
    
    ////////////////////////////////////////////////////////////////////////
    // GETTERS/SETTERS
    ////////////////////////////////////////////////////////////////////////
    
    public synchronized boolean isNexposeAdmin() throws SQLException
    {
    	// The admin check is queried once per instance and cached as 1 or 0.
    	if(m_isAdminCached==-1)
    		m_isAdminCached = isNexposeAdmin(m_userID)?1:0;
    	return m_isAdminCached==1;
    }
    
    public int getLoginID()
    {
        return m_userID;
    }
    
    public SiloID getLoginSiloID()
    {
        return m_siloID;
    }
    
    public synchronized void setLoginSiloID(SiloID siloID) throws SQLException, DataStoreException
    {
        // Setting the same silo, null to null included, does nothing and needs no admin rights.
        if(ObjectUtils.equalsOrNull(siloID, m_siloID)) return;

        if(!isNexposeAdmin())
        {
            throw new DataStoreSecurityException("Admin privileges required.");
        }
        
        m_siloID = siloID;

        // An open connection is closed and reopened so later statements run with the new silo's
        // schema first on the search path.
        if(m_conn!=null)
        {
        	closeStatements();

            try {
                m_conn.close();
            }
            finally {
            	m_conn = null;
            }

            Postgres.setSearchPath(this.getConnection(), new ISchema[]{
                    new SiloSchema(siloID),
                    Schema.GLOBAL_SCHEMA,
                    Schema.ADMIN_SCHEMA,
            });
        }
        // Runs even with no connection held, so no statement or repository prepared for the old
        // silo stays open.
        closeStatements();
    }
    
    ////////////////////////////////////////////////////////////////////////
    // STATIC METHODS
    ////////////////////////////////////////////////////////////////////////
    
    public static DataStoreManager getInstance() throws DataStoreException, SQLException { return new DataStoreManager(); }
    
    // Reuses the DSM stored in the session, creating and storing one if absent.
    public static synchronized DataStoreManager getInstance(HttpSession session) throws DataStoreException, SQLException
    {
    	// Synchronized on the class so two requests in one session cannot both create and store a
    	// manager.
    	DataStoreManager dsm = null;
    	try
    	{
	        Object tmpDsm = session.getAttribute(DSM_SESSION_ATTRIBUTE_NAME);
	        if(tmpDsm!=null)
	        	dsm = (DataStoreManager)tmpDsm;
    	}
    	catch(ClassCastException cce)
    	{
    		// An attribute of another type is treated as absent and overwritten below.
    		dsm = null;
    	}
    	
    	if(null != dsm)
    		return dsm;
    	
    	// Construction throws for an unauthenticated or unauthorized session, and then nothing is
    	// stored.
    	dsm = new DataStoreManager(session);
    	
    	session.setAttribute(DSM_SESSION_ATTRIBUTE_NAME,dsm);
    	
    	return dsm;
    }
    
    /**
     * Each call builds a new, unshared manager that the caller owns and should close.
     */
    public static DataStoreManager getInstance(SiloID siloID) throws DataStoreException, SQLException { return new DataStoreManager(siloID); }
    
    /**
     * Must be set before a file is first loaded, because loaded files are cached and not read
     * again from a new directory.
     */
    public static void setQueryDir(File queryDir) { ms_queryDir = queryDir; }
    
    public static File getQueryDir() { return ms_queryDir; }
    
    public LegacyPreparedStatementFactory getStatementFactory( final String key )
    	throws SQLException
    {
    	// Returns this instance's clone; an unknown key throws SQLException rather than returning
    	// null.
    	LegacyPreparedStatementFactory f = m_stmtFactoryMap.get(key);
    	if(f == null)
    		throw new SQLException("No such query " + key);
    	return f;
    }
    
    @Deprecated
    public synchronized SiloRepository getSiloRepository() throws DataStoreException
    {
    	// Each repository getter builds its repository once per manager, passes this manager in,
    	// and registers it in m_repos so it is closed with the connection.
    	if(m_siloRepo==null)
    	{
    		m_siloRepo = new SiloRepository(this);
    		m_repos.add(m_siloRepo);
    	}
    	return m_siloRepo;
    }
    
    @Deprecated
    public synchronized IScanTemplateRepository getScanTemplateRepository() throws DataStoreException
    {
    	if(m_scanTemplateRepository==null)
    	{
    		m_scanTemplateRepository = new ScanTemplateRepository(this);
    		m_repos.add(m_scanTemplateRepository);
    	}
    	return m_scanTemplateRepository;
    }
    
    @Deprecated
    public synchronized ReportTemplateRepository getReportTemplateRepository() throws DataStoreException
    {
    	if(m_reportTemplateRepo==null)
    	{
    		m_reportTemplateRepo = new ReportTemplateRepository(this);
    		m_repos.add(m_reportTemplateRepo);
    	}
    	return m_reportTemplateRepo;    	
    }
    
    @Deprecated
    public synchronized ScanRepository getScanRepository() throws DataStoreException
    {
    	if(m_scanRepo==null)
    	{
    		m_scanRepo = new ScanRepository(this);
    		m_repos.add(m_scanRepo);
    	}
    	return m_scanRepo;    	
    }
    
    @Deprecated
    public synchronized DiscoveryAssetRepository getDiscoveredAssetRepository() throws DataStoreException
    {
    	if(m_discoveredAssetRepository==null)
    	{
    		m_discoveredAssetRepository = new DiscoveryAssetRepository(this);
    		m_repos.add(m_discoveredAssetRepository);
    	}
    	return m_discoveredAssetRepository;    	
    }
    
    @Deprecated
    public synchronized NodeRepository getNodeRepository() throws DataStoreException
    {
    	if(m_nodeRepository==null)
    	{
    		m_nodeRepository = new NodeRepository(this);
    		m_repos.add(m_nodeRepository);
    	}
    	return m_nodeRepository;    	
    }
    
    @Deprecated
    public synchronized PolicyBenchmarkRepository getPolicyBenchmarkRepository() throws DataStoreException
    {
        // Same create-once-and-register pattern as the other repository getters.
        if(m_policyBenchmarkRepo==null)
        {
            m_policyBenchmarkRepo = new PolicyBenchmarkRepository(this);
            m_repos.add(m_policyBenchmarkRepo);
        }
        return m_policyBenchmarkRepo;
    }
    
    @Deprecated
    public synchronized PolicyRepository getPolicyRepository() throws DataStoreException
    {
        if(m_policyRepo==null)
        {
            m_policyRepo = new PolicyRepository(this);
            m_repos.add(m_policyRepo);
        }
        return m_policyRepo;
    }
    

    ////////////////////////////////////////////////////////////////////////
	// Methods to load named query files
    ////////////////////////////////////////////////////////////////////////
    
	// Query files are loaded once and cached; each caller gets its own clones of the
	// cached prepared statement factories.
    public static LegacyPreparedStatementFactoryReloadingQueryMap loadNamedQueryFile(String fileName) throws DataStoreException 	
    {	
    	if(fileName == null)
    	{
    		throw new IllegalArgumentException("The named query xml file cannot be null");
    	}
    	
    	LegacyPreparedStatementFactoryReloadingQueryMap s_repoStatementsMap;
    	LegacyPreparedStatementFactoryReloadingQueryMap s_stmtFactoryMap = null;
    	// Lookup, load and cloning all run under the map's lock, so concurrent first callers parse
    	// a file only once.
    	synchronized(ms_repoStatementMap)
    	{
    		s_repoStatementsMap = ms_repoStatementMap.get(fileName);
	    	if(s_repoStatementsMap == null)
	    	{
				// Loading needs an initialized database; until then
				// DataStoreUninitializedException is thrown and nothing is cached.
				if(DBManager.getDB() == null)
					throw new DataStoreUninitializedException("Datastore has not been initialized");
		
				LegacyQueryFileLoader loader = new LegacyQueryFileLoader(ms_queryDir);
				try
				{
					// A failed load is not cached, so a later call tries again.
					s_repoStatementsMap = loader.getQueryMap(fileName);
				}
				catch(RepositoryException e)
				{
					throw new DataStoreException("Could not load query file: " + fileName, e);
				}
				
			    ms_repoStatementMap.put(fileName, s_repoStatementsMap);
	    	}
			
			//generate map from our original prepared statement factories
			s_stmtFactoryMap = new LegacyPreparedStatementFactoryReloadingQueryMap();
			
			try
			{
				for(Map.Entry<String, LegacyPreparedStatementFactory> e : s_repoStatementsMap.entrySet())
				{
					LegacyPreparedStatementFactory rootfac = e.getValue();
					
					// Each manager gets clones, so parameters set and statements held on them
					// never touch the cached root factories.
					s_stmtFactoryMap.put(e.getKey(), rootfac.clone());
				}
			}
			catch (CloneNotSupportedException e)
			{
				throw new DataStoreException("Not able clone a prepared statement.", e);
			}
    	}
    	
		return (LegacyPreparedStatementFactoryReloadingQueryMap)s_stmtFactoryMap;
    }
    
    private synchronized void initializeDSM() throws SQLException, DataStoreException
    {	
		// m_repos must exist before any repository getter, close or closeStatements uses it.
		m_stmtFactoryMap = loadNamedQueryFile("queries.xml");
		m_repos = new ArrayList<AutoCloseable>();
    }
    
    private synchronized boolean isNexposeAdmin(int userID) throws SQLException
	{
		// -1 is the ID of managers built without a session; they count as admin with no query.
		if (userID == -1)
			return true;
		
		if(userID == m_userID)
		{
			// For the manager's own user a cached answer skips the query.
			if(m_isAdminCached!=-1)
				return m_isAdminCached==1;
		}

		LegacyPreparedStatementFactory stmt = this.getStatementFactory("q_isAdmin");
		stmt.setParam("userID", new Integer(userID));
		
		// Remembers whether a connection was held before, so only a connection opened for this
		// check is returned and a caller's stays open.
		boolean connHeld = m_conn != null;
		try (ResultSet rs = stmt.executeQuery(this.getConnection()))
		{
			// A user is admin when q_isAdmin returns at least one row.
			return rs.next();
		}
		finally
		{
			if(!connHeld)
				returnConn();
		}
	}
    
    private void closeStatements()
    		throws SQLException
    {
        if (m_queryStatistics != null)
        {
            m_queryStatistics.close();
        }
        
        if( m_stmtFactoryMap != null )
        {
        	// Only the statements are closed; the factories stay in the map to be prepared again
        	// on the next connection.
        	for(LegacyPreparedStatementFactory stmt : m_stmtFactoryMap.values())
        	{
        		stmt.close();
        	}
        }

    	try
    	{
        	// Repositories are closed but kept in m_repos, unlike close, which clears the list.
        	for (AutoCloseable repo : m_repos)
        	{
        		repo.close();
        	}
		}
    	catch (Exception e)
		{
			throw new SQLException(e);
		}
    }
    
}
