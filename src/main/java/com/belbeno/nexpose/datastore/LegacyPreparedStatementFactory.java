package com.belbeno.nexpose.datastore;

import com.belbeno.query.Query;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;
import gnu.regexp.RESyntax;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The LegacyPreparedStatementFactory can be used to create prepared statements from SQL strings and populate them
 * with data.
 */
public class LegacyPreparedStatementFactory extends Query implements Cloneable, AutoCloseable
{
    private final String            m_name;
    private String                  m_sql;
    private String                  m_parsedSql;    //bind-parsed SQL before any variable substitution
    /**
     * The SQL that actually gets prepared. It is m_parsedSql plus any $(name) substitutions.
     */
    private String                  m_processedSQL;
    private PreparedStatement       m_pStmt;
    /**
     * Bind names in placeholder order, where index i is JDBC parameter i + 1. A name used twice
     * appears twice, and both slots get the same value.
     */
    private String []               m_bindings;
    private Map<String, Object>     m_params;
    /**
     * Names to bind as SQL NULL with the given java.sql.Types code. This map is read only when
     * m_params holds no non-null value for the name.
     */
    private Map<String, Integer>    m_nullParams;
    /**
     * Rises once per prepareStatement call, and only after every parameter has loaded.
     */
    private int						m_usageCount;
    
	// Fetch size used for forward-only statements.
	private static final int DEFAULT_FETCH_SIZE = 1000;

    /**
     * Create an instance of a LegacyPreparedStatementFactory with the specified query name and SQL.
     *
     * @param name  The name of the query represented by this LegacyPreparedStatementFactory.
     * @param sql   The prepared statement.
     */
    public LegacyPreparedStatementFactory(String name, String sql)
    {
    	super(name, sql);
    	
        m_name     =    name;
        m_sql      =    sql;

        // Initialize a blank hash that will map parameter names to their bound
        // values.
        m_params = new HashMap<String, Object>();
        m_nullParams = new HashMap<String, Integer>();

        // Parse out the bind names.
        parseBindNames();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public LegacyPreparedStatementFactory clone()
        throws CloneNotSupportedException
    {
        // super.clone is shallow, so the SQL strings and the bindings array stay shared. They are
        // only ever replaced, never altered in place. The usage count is copied, but parameters
        // set on the original are not.
        LegacyPreparedStatementFactory lpsf =
            (LegacyPreparedStatementFactory)  super.clone();

        // Give the clone its own parameter maps so it does not share them
        // with this instance.
        lpsf.m_params = new HashMap<String, Object>();
        lpsf.m_nullParams = new HashMap<String, Integer>();

        // Clear the PreparedStatement reference so a new one is opened when it
        // is used.
        lpsf.m_pStmt  = null;

        return lpsf;
    }

    /** Releases 'statement-specific' resources. */
    public void reset()
    {
        // Close the statement, ignoring any failure
        try
        {
            if (m_pStmt != null)
                m_pStmt.close();
        }
        catch (Exception e) {}

        // After reset the SQL and bindings are null, so the instance cannot execute until setSQL
        // supplies new SQL.
        m_sql = null;
		m_parsedSql = null;
        m_processedSQL = null;
        m_params.clear();
        m_nullParams.clear();
        m_pStmt = null;
        m_bindings = null;
    }

    /**
     * Get the name of the query from which this LegacyPreparedStatementFactory was created.
     *
     * @return The query name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Get the SQL prepared statement associated with this factory.
     *
     * @return The prepared statement.
     */
    public String getStatement()
    {
        return m_sql;
    }

    public String getProcessedStatement()
    {
        return m_processedSQL;
    }

    /**
     * Get the bind names associated with this factory.
     *
     * @return The bind names in the order specified in the query.
     */
    public String [] getBindings()
    {
        return m_bindings;
    }

    /**
     * This method allows the SQL string to be replaced.  When the SQL string
     * is replaced, we have to re-parse all the bind names.
     *
     * @param sql   The SQL prepared statement.
     */
    public void setSQL(String sql)
    {
        // Closes any open statement, whose prepared text no longer matches, and drops parameters
        // bound for the old SQL.
        reset();
        
        this.m_sql = sql;

        // Re-parse the SQL statement
        parseBindNames();
    }

    /**
     * Search and replace in the SQL string, a map of variables, replacing them
     * with the corresponding values.
     *
     * @param vars  The map of variables and values to put into the SQL.
     */
    public void replaceVariables(Map<String, String> vars)
    {
        // We need to close the previous prepare statement, if it was open
        try
        {
            if (m_pStmt != null)
                m_pStmt.close();
        }
        catch (Exception e) {}
        // Dropping the statement forces the next execute to prepare the new text. Otherwise an
        // open statement would be reused with the old SQL.
        m_pStmt = null;

        // Re-parse the included variables.
        m_processedSQL = m_parsedSql;
		
        // Each call starts again from m_parsedSql, so earlier substitutions are discarded. Every
        // occurrence of $(key) is replaced literally, e.g. {table=asset} turns "FROM $(table)"
        // into "FROM asset". The value goes into the SQL text, not a bind slot, and placeholders
        // with no key are left as they are.
        for (Map.Entry<String, String> varVal : vars.entrySet())
            m_processedSQL = m_processedSQL.replace(
                "$(" + varVal.getKey() + ")", varVal.getValue());
    }

    /**
     * Unlike replaceVariables, this works on the current m_processedSQL, so successive calls
     * accumulate.
     */
    public void replaceVariablesProcessedSQL(Map<String, String> vars)
    {
        // We need to close the previous prepare statement, if it was open
        try
        {
            if (m_pStmt != null)
                m_pStmt.close();
        }
        catch (Exception e) {}
        m_pStmt = null;

        // Substitute the variables into the already processed SQL.

        for (Map.Entry<String, String> varVal : vars.entrySet())
            m_processedSQL = m_processedSQL.replace(
                    "$(" + varVal.getKey() + ")", varVal.getValue());
    }

    /**
     * A version of replaceVariables for a single variable and value.
     *
     * @param varName   The name of the variable to replace.
     * @param varVal The value of the variable to replace the variable with.
     */
    public void replaceVariable(String varName, String varVal)
    {
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put(varName, varVal);

        replaceVariables(vars);
    }

    /**
     * A version of replaceVariablesProcessedSQL for a single variable and value.
     *
     * @param varName   The name of the variable to replace.
     * @param varVal The value of the variable to replace the variable with.
     */
    public void replaceVariableProcessedSQL(String varName, String varVal)
    {
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put(varName, varVal);

        replaceVariablesProcessedSQL (vars);
    }

    /**
     * Put a parameter back into the list for use during the execution.  This is
     * the preferred order of operation when constructing queries:
     *
     *  <ol>
     *  <li>Obtain an instance of a LegacyPreparedStatementFactory</li>
     *  <li><code>setSQL</code> - (optional) Overrides the built-in SQL with a
     *  new string</li>
     *  <li><code>replaceVariables</code> - (optional) Substitutes variables into the SQL</li>
     *  <li><code>setParam</code> - Sets bind parameters into the PreparedStatement</li>
     *  <li><code>executeQuery</code>/<code>executeUpdate</code> - Executes the PreparedStatement</li>
     *  </ol>
     *
     * @param paramName The name of the parameter to set.
     * @param value     The value to set for the parameter.
     */
    public void setParam(String paramName, Object value)
    {
        // A null value here is later treated as missing, not as SQL NULL. Use setNullParam or the
        // three-argument setParam for NULL.
        m_params.put(paramName, value);
    }

    /**
     * Needed between addBatch rows, since a later row keeps values still held from the previous
     * row.
     */
    public void clearParams(){
        m_params.clear();
        m_nullParams.clear();
    }

    /**
     * Sets a parameter in the list for use during the execution.  If the provided value is null then it will be
     * set as NULL and its type set to the provided type.
     *
     * @param paramName The name of the parameter to set.
     * @param value     The value to set for the parameter or null.
     * @param type      The type of the parameter used if the provided value is null.
     */
    public void setParam(String paramName, Object value, int type)
    {
    	if (value == null)
    		setNullParam(paramName, type);
    	else
    		setParam(paramName, value);
    }

    public void setNullParam(String paramName, int type)
    {
        // If a non-null value is also set for this name, the value wins in loadParams.
        m_nullParams.put(paramName, type);
    }

    /**
     * Execute a prepared query against the database represented by the provided connection.  This method will
     * set all of the parameters that have previously been passed into this LegacyPreparedStatementFactory (using
     * the setParam(x, y) method).  Neither this method nor the connection will commit any changes to the
     * database.  You must call commit or rollback on the connection.  This query will be executed as
     * forward-only.
     *
     * @param dbConn The connection to the database.
     * @return The result set resulting from executing the query.
     * @throws SQLException If an SQL error occurs.
     * @throws IllegalArgumentException If a bind parameter is missing.
     */
    public ResultSet executeQuery(Connection dbConn)
        throws SQLException
    {
        return executeQuery(dbConn, false /*scrollable*/ );
    }

    /**
     * Execute a prepared query against the database represented by the provided connection.  This method will
     * set all of the parameters that have previously been passed into this LegacyPreparedStatementFactory (using
     * the setParam(x, y) method).  Neither this method nor the connection will commit any changes to the
     * database.  You must call commit or rollback on the connection.  This query will be executed based on the
     * value of the scrollable.
     *
     * @param dbConn The connection to the database.
     * @param scrollable When true,  the result set is scrollable and read-only.
     *                   When false, the result set is forward only.
     * @return The result set resulting from executing the query.
     * @throws SQLException If an SQL error occurs.
     * @throws IllegalArgumentException If a bind parameter is missing.
     */
    public ResultSet executeQuery(Connection dbConn, boolean scrollable)
        throws SQLException
    {
        prepareStatement(dbConn, scrollable);

        // The result set belongs to m_pStmt, and JDBC closes it when the statement is re-executed
        // or closed. Read it fully before the next execute on this instance.
        return m_pStmt.executeQuery(); 
    }

    /**
     * Adds a batch to the prepared statement.  If no prepared statement exists, one will be created.  This
     * method sets all of the parameters that have previously been passed into this LegacyPreparedStatementFactory.
     * This method neither commits the statement nor the connection.  This is to allow multiple update
     * statements to be created and have them be executed as a batch.
     *
     * @param dbConn The connection to the database.
     * @throws SQLException If an SQL error occurs.
     * @throws IllegalArgumentException If a bind parameter is missing.
     */
    public void addBatch(Connection dbConn)
        throws SQLException
    {
        // Only the first row prepares, and so clears the stored parameters afterwards. Later rows
        // bind into the same statement without clearing, so an unset value carries over, and the
        // usage count rises once per batch.
        if (m_pStmt == null)
            prepareStatement(dbConn);
        else
            loadParams();
        
        m_pStmt.addBatch();
    }

    /**
     * Executes the prepared statement as a batch update.  This method does not commit the statement.
     * Additionally, this method closes the prepared statement.  Only call this method on a prepared statement that
     * has been previously added to via the "addBatch" method.
     *
     * @return An array of integers indicating the number of rows updated for each batch sub-element.
     * @throws SQLException If an SQL error occurs.
     */
    public int [] executeBatch()
        throws SQLException
    {
        if (m_pStmt == null)
        {
            // We previously added no 'batch jobs' so no jobs will be executed
            return new int[0];
        }

        int [] updateRows = m_pStmt.executeBatch();

        // Closing and dropping the statement makes the next addBatch start a fresh batch.
        m_pStmt.clearBatch();
        m_pStmt.close();
        m_pStmt = null;

        return updateRows;
    }

    /**
     * Execute a prepared update against the database represented by the provided connection.  This method will
     * set all of the parameters that have previously been passed into this LegacyPreparedStatementFactory (using
     * the setParam(x, y) method).  Neither this method nor the connection will commit any changes to the
     * database.  You must call commit or rollback on the connection.
     *
     * @param dbConn The connection to the database.
     * @return The number of rows effected in the database by executing the update.
     * @throws SQLException If an SQL error occurs.
     * @throws IllegalArgumentException If a bind parameter is missing.
     */
    public int executeUpdate(Connection dbConn)
        throws SQLException
    {
        prepareStatement(dbConn);

        return m_pStmt.executeUpdate();
    }
    
    /**
     * Execute a prepared update against the database represented by the provided connection.  This method will
     * set all of the parameters that have previously been passed into this LegacyPreparedStatementFactory (using
     * the setParam(x, y) method). This method will automatically commit changes to the database if the update
     * was successful; or rollback if it fails.
     *
     * @param dbConn The connection to the database.
     * @return The number of rows effected in the database by executing the update.
     * @throws SQLException If an SQL error occurs.
     * @throws IllegalArgumentException If a bind parameter is missing.
     */
    public int executeUpdateAndCommit (Connection dbConn)
        throws SQLException
    {
        // Commit and rollback below need auto-commit off, so this is checked before anything runs.
        if (dbConn.getAutoCommit() == true)
            throw new IllegalStateException ("Execute update and commit can only be done within a transaction.");

        boolean success = false;
        try
        {
            prepareStatement(dbConn);
            final int updateCount = m_pStmt.executeUpdate();
            success = true;
            return updateCount;
        }
        finally
        {
            // Any failure, including a missing bind parameter, rolls back the whole transaction on
            // this connection, not just this update.
            if (success)
                dbConn.commit();
            else
                dbConn.rollback();
        }
    }

    @Override
    public String getQuery()
    {
        return getStatement();
    }
    
    private void prepareStatement (Connection dbConn)
        throws SQLException
    {
    	prepareStatement (dbConn, false /* scrollable */);
    }

    private void prepareStatement (Connection dbConn, boolean scrollable)
        throws SQLException
    {
    	// An open statement is reused after clearing its parameters. Its result-set type and fetch
    	// size stay as first prepared, so scrollable only takes effect on a fresh statement.
    	if (m_pStmt != null && !m_pStmt.isClosed())
        	m_pStmt.clearParameters();
    	else if (scrollable)
        	m_pStmt = dbConn.prepareStatement(
                            m_processedSQL,
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
        else
        {
            m_pStmt = dbConn.prepareStatement(m_processedSQL);
            // A driver hint to fetch 1000 rows per round trip on forward-only results.
            m_pStmt.setFetchSize(DEFAULT_FETCH_SIZE);
        }

        // Parameters are cleared only after all have loaded. If a bind is missing, the exception
        // leaves them and the usage count unchanged.
        loadParams();
        
        m_params.clear();
        m_nullParams.clear();
        m_usageCount++;
    }

    private void loadParams()
        throws SQLException
    {
        // Drivers may return null here, in which case types are left to the driver.
        ParameterMetaData pmd = m_pStmt.getParameterMetaData();

        // Set each parameter into the prepared statement.
        for (int i = 0; i < m_bindings.length; i++)
        {
            String bindName      = m_bindings[i];
            // JDBC parameter indexes start at 1.
            int    paramIndex = i + 1;
            Object paramValue = m_params.get(bindName);

            // throw an exception if a bind parameter has not be specified.
            if (paramValue == null)
            {
            	Integer paramType = m_nullParams.get(bindName);
            	if (paramType == null)
               		 throw new IllegalArgumentException("Query parameter '" + bindName + "' was not specified for query '" + this.m_name + "'.");
            	else
                    m_pStmt.setNull(paramIndex, paramType);
            }
            else
            {
                // Use the declared parameter type when parameter metadata is
                // available, otherwise let the driver infer it.
                if(pmd != null)
                {
                    int paramType = pmd.getParameterType(paramIndex);
                    m_pStmt.setObject(paramIndex, paramValue, paramType);
                }
                else
                {
                    m_pStmt.setObject(paramIndex, paramValue);
                }
            }
        }
    }

    /*
     * Bind parameters are specified in the SQL as :name and replaced by '?'.
     * An escaped colon (\:) is kept as a literal colon.
     */
    private void parseBindNames()
    {
        RE bparams = null;
        
        try {
            // The match includes the single character before the colon, which must not be a
            // backslash. So "\:x" is not a bind and is unescaped to ":x" at the end.
            bparams = new RE("[^\\\\]:(\\w+)", 0, RESyntax.RE_SYNTAX_PERL5);
        }
        catch (REException ree)
        {
            throw new IllegalArgumentException(ree.toString());
        }

        int         index       = 0;
        REMatch     rem         = null;
        LinkedList<String> bindings    = new LinkedList<String>();
        StringBuilder      transform   = new StringBuilder();

        // Example: "WHERE a = :id AND b = \:x" becomes "WHERE a = ? AND b = :x", with bindings
        // [id].
        while ((rem = bparams.getMatch(this.m_sql, index)) != null)
        {
            // With one lead character the colon sits at index 1, so toString(colon) returns group
            // 1, the bind name. The lead character is written back before the '?'.
            int colon = rem.toString().indexOf(":");
            bindings.add(rem.toString(colon));
            transform.append(this.m_sql.substring(index, rem.getStartIndex()));
            transform.append(rem.toString().substring(0, colon));
            transform.append("?");

            // Scanning resumes after the name, so each colon is matched at most once.
            index = rem.getEndIndex();
        }

        transform.append(this.m_sql.substring(index));
        m_processedSQL = transform.toString().replace("\\:", ":");
        
        // Kept so that replaceVariables can restart from the unsubstituted text.
        m_parsedSql = m_processedSQL;

        m_bindings = new String[bindings.size()];
        bindings.toArray(m_bindings);
    }
    
    /**
     * Closes the prepared statement.
     *  
     * @throws SQLException
     */
    @Override
    public void close()
    	throws SQLException
    {
    	// Only the statement is released. SQL, bindings and parameters stay, so the instance can
    	// be executed again.
    	if (m_pStmt != null)
    		m_pStmt.close();
    	m_pStmt = null;
    }
    
    /**
	 * Returns the number of times the legacy prepared statement has been used (via an executeXXX method).
	 * @return Returns the number of times the legacy prepared statement has been used (via an executeXXX method).
	 */
	public int getUsageCount() {
		return m_usageCount;
	}
}
