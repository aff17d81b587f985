/*
 * Gives repositories a DataStoreManager for connections and login details, plus a map of named
 * prepared statement factories loaded from a query file. Subclasses look up statements with
 * getStatementFactory, which tries the repository's own map before the manager. For paged queries,
 * loadStatement binds key parameters, the page type through checkPageType, the login user, an
 * ORDER BY text built by getSortStatement, and a limit and offset. checkPageType must be
 * overridden, because the base version always throws. close closes every factory in the query map,
 * and helpers close result sets and statements and read timestamps with null handling.
 */
package com.belbeno.nexpose.repositories;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An abstract base class for common repository functionality.
 * Contains methods to help with some large-result set queries.
 * 
 */
@Deprecated
public abstract class BaseRepository implements AutoCloseable
{
    /**
     * Named statement factories for this repository; getStatementFactory consults it first and
     * close closes every entry.
     */
    protected LegacyPreparedStatementFactoryReloadingQueryMap m_queries;
	/**
	 * Supplies connections, the login ID and silo, and fallback statement factories.
	 */
	protected DataStoreManager m_dsm;

    /**
     * Leaves both fields null; setDataStoreManager and setQueryMap must be called before any query
     * or close.
     */
    public BaseRepository()
    {
    }
    
    public BaseRepository(DataStoreManager dataStoreManager, String queryFileName) throws DataStoreException
    {
    	// Both arguments are checked before any state is set, so a failed construction never loads
    	// the query file.
    	if(dataStoreManager == null)
    	{
    		throw new IllegalArgumentException("DSM reference cannot be null");
    	}
    	if (queryFileName == null)
    	{
    		throw new IllegalArgumentException("The query file name must not be null"); 
    	}
    	setDataStoreManager(dataStoreManager);
        //set this repository's query map
        setQueryMap(DataStoreManager.loadNamedQueryFile(queryFileName));
    }
    
    public void setDataStoreManager(DataStoreManager dataStoreManager)
    {
    	if(dataStoreManager == null)
    	{
    		throw new IllegalArgumentException("Datastore manager cannot be null");
    	}
    	m_dsm = dataStoreManager;
    }

	/**
	 * Sets the paging parameters "limit" and "offset" on the given query factory.
	 * @param qf the query factory
	 * @param rowsPerPage the number of rows to return
	 * @param startIndex the index of the first row to return
	 */

	public void setLimitAndOffset(LegacyPreparedStatementFactory qf, long rowsPerPage, long startIndex)
    {
            // both values are bound as longs so that very large data sets can be paged
            qf.setParam("offset", startIndex);
            qf.setParam("limit", rowsPerPage);
    }

    @Deprecated
	public Connection getConnection() throws SQLException
	{
		// createStatement, createPreparedStatement and getAutoID all obtain their connection
		// through this call to the manager.
		return m_dsm.getConnection();
	}

	@Override
	public void close() throws RepositoryException
	{
		try {
			// The first SQLException ends the loop and is rethrown as RepositoryException;
			// factories after it are not closed.
			for (LegacyPreparedStatementFactory factory : m_queries.values())
			{
				factory.close();
			}
		} catch (SQLException e) {
			throw new RepositoryException(e);
		}
	}

  	/**
  	 * Set the map of queries for this repository. These are loaded from query files, typically.
     * 
     * @param qm - the map of queries to use
     * @throws IllegalArgumentException on null qm
  	 */
  	public void setQueryMap(LegacyPreparedStatementFactoryReloadingQueryMap qm) {
    	if (qm == null)
    		throw new IllegalArgumentException("queries cannot be null");
  		m_queries = qm;
  	}
  	
    /**
     * Gets the current time ready for inserting into the database.
     * 
     * @return the current timestamp
     */
    protected Timestamp getTimeStamp()
    {
        return new Timestamp(System.currentTimeMillis());
    }

    /** support method for repository method doing page queries, generates a server side query selecting only a section of the data
     * Sets the fields common to many "pageQuery" queries.
     * 
     * @param pageCriteria the PageCriteria containing the information
     * @param queryFactory - the query factory to use
     * @return the query factory to use for the query
     * @throws SQLException, IllegalArgumentException if parameters are not valid.
     */
	protected LegacyPreparedStatementFactory loadStatement(PageCriteria pageCriteria,
														   LegacyPreparedStatementFactory queryFactory) throws SQLException {
    	if (pageCriteria == null)
    		throw new IllegalArgumentException("A page criteria must be specified.");
    	if (queryFactory == null)
    	{
    		throw new IllegalArgumentException("The query string is cannot be null or empty.");
    	}
    	
    	// Add the key map for the object.
    	if (pageCriteria.hasKeys())
    	{
        	// Each key map entry becomes a named parameter; a key that is not a String makes the
        	// cast throw ClassCastException.
        	for (Object item : pageCriteria.getKeyMap().entrySet())
        	{
        		Map.Entry entry = (Map.Entry) item;
        		queryFactory.setParam((String) entry.getKey(), entry.getValue());
        	}
    	}

    	// set type and userID
    	checkPageType(pageCriteria, queryFactory);
    	// userID is bound from the manager's login ID on every paged query.
    	queryFactory.setParam("userID", m_dsm.getLoginID());

    	// The sort text replaces the order variable in the query; with no column preferences it is
    	// the empty string.
    	String orderBy = getSortStatement(pageCriteria);
    	Map<String, String> vars = new HashMap<String,String>();
    	vars.put("order", orderBy);
    	queryFactory.replaceVariables( vars);          
    	// Load-all requests ask for Long.MAX_VALUE rows from offset 0, so one call returns the
    	// whole result instead of a page.
    	if (pageCriteria.isLoadAll())
    	{
    		setLimitAndOffset(queryFactory, Long.MAX_VALUE, 0);
    	}
    	else
    	{
    		setLimitAndOffset(queryFactory, pageCriteria.getRowsPerPage(), pageCriteria.getStartIndex());
    	}

    	return queryFactory;
    }

    /**
     * Builds the comma-separated ORDER BY list from the column preferences, whose keys are column
     * names and whose Boolean values mean ascending when true. A key holding several columns
     * separated by a bar applies the same direction to each, so entries name=true and a|b=false
     * give name ASC, a DESC, b DESC.
     */
    protected String getSortStatement(PageCriteria pageCriteria) {
    	String columnX;
    	String sortStatement = "";
    	Iterator iter = pageCriteria.getColumnPreferences();
    	StringBuilder sb = new StringBuilder();

    	if(iter == null)
    	{
    		return sortStatement;
    	}

    	while(iter.hasNext()) { //for each item that may need sorting
    		if (sb.length()>0) { //only delimit with comma after first iter
    			sb.append(", ");
    		}
    		Map.Entry<String,Boolean> entry = (Map.Entry<String,Boolean>) iter.next();
    		// split takes a regular expression, so the bar is escaped; unescaped, it would split
    		// between every character.
    		String[] sortColumns = entry.getKey().split("\\|");
    		if(sortColumns.length==1){
    			// single column
    			columnX = entry.getKey() + ( (entry.getValue().booleanValue()) ? " ASC" : " DESC");
    			sb.append(columnX);
    		} else {
    			// multiple columns sort
    			for (int i = 0; i < sortColumns.length; i++)
    			{
    				// Sort, then add a comma for consecutive columns
    				sb.append(sortColumns[i] + ((entry.getValue().booleanValue()) ? " ASC" : " DESC"));
    				if ( i+1 < sortColumns.length )
    				{
    					sb.append(", ");
    				}
    			}
    		}
    	}
    	return sb.toString();
    }
	
    /**
     * Checks the PageCriteria to determine what query to use for pagination and performs the associated setup required.
     * Not supported here; subclasses that page must override it.
     * @param pageCriteria - contains information about the desired page
     * @param queryFactory - the QueryFactory to use 
     * @throws IllegalStateException always
     */
    protected void checkPageType(PageCriteria pageCriteria, LegacyPreparedStatementFactory queryFactory) {
    	// loadStatement on a repository that does not override this method always fails here.
    	throw new IllegalStateException("This method is not supported."); 
    }
    
	/**
	 * Get the query factory for the named query, looking in this repository's query map first
	 * and then in the datastore manager.
	 * @param queryName
	 * @return the statement factory for the query
	 * @throws SQLException if there is no such named query
	 */
	protected LegacyPreparedStatementFactory getStatementFactory(String queryName) throws SQLException
	{
		// The repository's own map wins when both sources hold a query with the same name.
		LegacyPreparedStatementFactory qf = m_queries.get(queryName);
		if (qf != null)
			return qf;
		qf = m_dsm.getStatementFactory(queryName);
		// A query missing from both sources is reported as an SQLException naming it.
		if (qf == null)
			throw new SQLException("No such query " + queryName);
		return qf;
	}
	
	/**
	 * Creates a statement with default settings on the current connection.
	 * @return The created statement.
	 * @throws SQLException If a problem occurs when getting access to the database.
	 */
	protected Statement createStatement() throws SQLException
	{
		return getConnection().createStatement();
	}

	/**
	 * Creates a prepared statement on the current connection.
	 * @param sql The sql to prepare
	 * @return The prepared statement
	 * @throws SQLException If a problem occurs when getting access to the database.
	 */
	protected PreparedStatement createPreparedStatement(String sql) throws SQLException
	{
		return getConnection().prepareStatement(sql);
	}

	/**
	 * Close the resultset which might have a Statement associated with it.  We want to make sure
	 * we release the resources associated with the <code>ResultSet</code> which might 
	 * also have a <code>Statement</code> associated with it. Errors are only logged.
	 * 
	 * @param rs The result set.  If null, the null is safely ignored.
     * @param logOnly not used
     */       
	protected void closeResultSet(ResultSet rs, boolean logOnly) {    			
   		// The statement is read before the result set is closed, because a closed result set can
   		// no longer report it.
   		Statement st = null;
		
   	    if (rs != null) {
   		    try 
   		    {
   		        // An already-closed result set is skipped, and its statement is then left alone.
   		        if(!rs.isClosed())
                {
                    st = rs.getStatement();
                    rs.close();
                }
   		    } catch (SQLException e) {
   		    	LoggerConstants.DEFAULT_LOGGER.error("Error closing a result set", e);
   		    } 
   		    finally
   		    {
   		    	// Runs even when closing the result set failed, so the statement is still
   		    	// released; both failures are only logged.
   		    	if(st != null)
   		    	{
	   		    	try
	   		    	{
	   		    		st.close();
	   		    	}
	   		    	catch (SQLException e)
	   		    	{
	   		    		LoggerConstants.DEFAULT_LOGGER.error("Error closing a statement", e);
	   		    	}
   		    	}
   		    }
   	    }
     }

    /**
     * Close the Statement.  This is a convenience method and does nothing if <code>st</code> is <code>null</code>.
     * 
     * @param st the Statement to close. Can be null.
     * @throws SQLException for underlying issues closing the Statement.
     */
    	protected void closeStatement(Statement st) throws SQLException {    			
    	    	if(st!=null) {
    	    		st.close();
    	    	}
    		}
    
	/**
	 * Retrieve the next autoID from the database.
	 * 
	 * @return The autoID from the autoID field, or -1 if no row was returned.
	 * @throws SQLException
	 */
	@Deprecated
	protected long getAutoID() throws SQLException
	{
		LegacyPreparedStatementFactory qf = getStatementFactory("q_getAutoID");
		ResultSet rs = null;
		try
		{
			// Runs q_getAutoID on a connection from getConnection and reads the first column of
			// the first row as a long.
			rs = qf.executeQuery(getConnection());
			if (rs.next())
			{
				return rs.getLong(1);
			}
			else
			{
				return -1;
			}
		}
		finally
		{
			// Releases the result set and its statement through closeResultSet on both return
			// paths and when an exception is thrown.
			closeResultSet(rs, true);
		}
	}
	
	/**
	 * checkLoginSiloID only throw a RuntimeException if there is a mismatch.
     * 
	 * @param siloID - the SiloID to verify
	 */
	protected void checkLoginSiloID(SiloID siloID)
	{
		// A null siloID throws NullPointerException here, not IllegalArgumentException.
		if (!(siloID.equals(m_dsm.getLoginSiloID())))
		{
			throw new IllegalArgumentException("This silo name is not logged in to requested silo.");
		}  
	}
    
    /**
     * Utility method for getting a time field and properly handling nulls.
     * 
     * @param rs - the RS to read from
     * @param column - the column to read
     * @return the time read, or -1 if the column is null
     * @throws SQLException
     */
	protected long getTime(ResultSet rs, String column) throws SQLException
    {
    	long time = -1;
    	// wasNull must be checked after the read: a NULL column gives -1, otherwise milliseconds
    	// since the epoch.
    	Timestamp date = rs.getTimestamp(column);
    	if(!rs.wasNull())
    	{
    		time = date.getTime();
    	}
    	return time; 
    }
}
