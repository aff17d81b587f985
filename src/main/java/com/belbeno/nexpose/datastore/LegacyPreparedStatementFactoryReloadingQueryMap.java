package com.belbeno.nexpose.datastore;

import com.belbeno.io.fs.IFileChangedListener;
import com.belbeno.log.LoggerConstants;
import com.belbeno.query.IQueryLoader;
import com.belbeno.query.NoSuchQueryException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents Datastore Queries and related metadata. This class does not
 * implement java.util.Map because we do not want to introduce behavior that
 * leaks references to underlying {@link IQueryLoader} instance data. This class
 * may be used as a drop in replacement for Map, but clients cannot cast it as a
 * map and treat it equivalently.
 * 
 * <em>NOTE:</em> It is expected that provided query files are well formed. As a
 * PreparedStatementFactory is created, a statement is parsed to remove named
 * variables and prepared statement substitution.
 */  
public class LegacyPreparedStatementFactoryReloadingQueryMap implements IFileChangedListener, IQueryLoader {
	
	/**
	 * Concurrent so that get can run while fileChanged reloads. A reload replaces entries one at a
	 * time, so readers may see a mix of old and new queries, and names dropped from the files stay
	 * mapped.
	 */
	private ConcurrentHashMap<String, LegacyPreparedStatementFactory> m_statements = new ConcurrentHashMap<>();
	
	private File m_queryFileBaseDirectory;
	private String m_dbmsName;
	private String m_queryFileName;
	private File m_queryFile;

	/**
	 * Create a new, empty LegacyPreparedStatementFactoryReloadingQueryMap. The fields are not set here, and the
	 * {@link #loadQueries()} method is not called. 
	 */
	public LegacyPreparedStatementFactoryReloadingQueryMap()
	{
	}

	/**
	 * Create a new LegacyPreparedStatementFactoryReloadingQueryMap with the provided fields, and load
	 * the query file.
	 * 
	 * @param baseDirectory
	 *            The base directory used to locate query files, as well as the
	 *            DBMS Built-in queries files, and DBMS specific query files.
	 * @param dbmsName
	 *            The name of the DBMS used to overlay DBMS specific query files.
	 * @param queryFileName
	 *            The name of a single query file to be loaded.
	 * @throws IOException
	 *             Thrown if any errors occurred during the loading of the queries
	 *             from the query files.
	 */
	public LegacyPreparedStatementFactoryReloadingQueryMap(final File baseDirectory, final String dbmsName,
			String queryFileName) throws IOException 
	{
		this();
		
		m_queryFileBaseDirectory = baseDirectory;
		m_dbmsName = dbmsName;
		m_queryFileName = queryFileName;
		
		m_queryFile = new File(m_queryFileBaseDirectory, m_queryFileName);
		
		loadQueries();
	}
	
	/**
	 * An entry added here is replaced by a reload only when a query file defines the same name.
	 */
	public void put(String key, LegacyPreparedStatementFactory value) {
		m_statements.put(key, value);
	}

	public void putAll(Map<String, LegacyPreparedStatementFactory> map) {
		m_statements.putAll(map);
	}
	
	/**
	 * Live view of the backing map, reflecting later puts and reloads.
	 */
	public Set<Map.Entry<String, LegacyPreparedStatementFactory>> entrySet()
	{
		return m_statements.entrySet();
	}

	public void clear() {
		m_statements.clear();
	}

	/**
	 * Live view, like entrySet.
	 */
	public Collection<LegacyPreparedStatementFactory> values() {
		return m_statements.values();
	}

	@Override
	public LegacyPreparedStatementFactory get(String name) 
	{
		// A missing name throws NoSuchQueryException rather than returning null, so use contains
		// to test first.
		LegacyPreparedStatementFactory result = m_statements.get(name);
		if (result == null)
			throw new NoSuchQueryException(name);

		return result; 
	}
	
	public boolean contains(String key) {
		return m_statements.containsKey(key);
	}

	/**
	 * Load the queries from the query file and overlay the built-in and query files.
	 */
	private void loadQueries() throws IOException
	{
		// Thrown before the try, so it reaches the caller as IllegalArgumentException rather than
		// IOException.
		if (m_queryFileName == null)
			throw new IllegalArgumentException("The query file name must not be null");

		LoggerConstants.DEFAULT_LOGGER.debug("Loading datastore queries from {}.", m_queryFile);

		// Parse base query file
		XMLPreparedStatementQueryParser baseParser = new XMLPreparedStatementQueryParser();
		// Layer order matters: base, then <dbms>/<dbms>.xml, then <dbms>/<queryFileName>, and a
		// later layer replaces a name from an earlier one. If a layer fails, entries put by
		// earlier layers stay in the map.
		try
		{
			try (Reader baseQueriesReader = getBaseQueryFileReader(m_queryFileName)) {
				m_statements.putAll(baseParser.parse(baseQueriesReader));
			}
			
			// Parse DBMS built-in queries file
			XMLPreparedStatementQueryParser builtInParser = new XMLPreparedStatementQueryParser();
			try (Reader builtInQueriesReader = getDBMSBuiltInFile()) {
				if (builtInQueriesReader != null) {
					for (LegacyPreparedStatementFactory ps : builtInParser.parse(builtInQueriesReader).values()) {
						// The replaced factory is closed to release any statement it still holds.
						LegacyPreparedStatementFactory prev = m_statements.put(ps.getName(), ps);
						if (prev != null)
							prev.close();
					}
				}
			}
			
			// Parse DBMS specific query file
			try (Reader overlayReader = getDBMSQueryFileReader(m_queryFileName)) {
				if (overlayReader != null) {
					// baseParser can be reused because parse keeps no state between calls.
					for (LegacyPreparedStatementFactory ps : baseParser.parse(overlayReader).values()) {
						LegacyPreparedStatementFactory prev = m_statements.put(ps.getName(), ps);
						if (prev != null)
							prev.close();
					}
				}
			}
		}
		catch(Exception e)
		{
			// replace our exception with a generic IOException
			throw new IOException("Failed to load the query map: " + m_queryFileName, e);
		}
	}

	/**
	 * Returns an open {@link Reader} for the base query file. The caller will be responsible for closing the reader, 
	 * creating clients should strongly consider wrapping in another reader that does this on Reader.close().
	 * @param queryFileName the query file to open, must not be null.
	 * @return an open {@link Reader}.
	 * @throws FileNotFoundException 
	 */
	protected Reader getBaseQueryFileReader(String queryFileName) throws FileNotFoundException
	{
		if (queryFileName == null)
			throw new IllegalArgumentException("The query file name must not be null");

		return new BufferedReader(new FileReader(new File(m_queryFileBaseDirectory, queryFileName)));
	}
	
	/**
	 * Open the 'built-in' queries file of the DBMS. The queries in this file override those of the base query
	 * file and are themselves overridden by the DBMS specific query file.
	 * 
	 * @return an open {@link Reader}, or null if the file does not exist or cannot be read.
	 * @throws FileNotFoundException 
	 */	
	protected Reader getDBMSBuiltInFile() throws FileNotFoundException
	{
		BufferedReader result = null;
		// A missing directory or an unreadable file gives null, which loadQueries treats as no
		// overlay.
		File dbmsDir = new File(m_queryFileBaseDirectory, m_dbmsName);
		if(dbmsDir.isDirectory())
		{
			File dbmsBuiltInFile = new File(dbmsDir, m_dbmsName + ".xml");
			if(dbmsBuiltInFile.isFile() && dbmsBuiltInFile.canRead())
			{
				result = new BufferedReader(new FileReader(dbmsBuiltInFile));
			}
		}
		
		return result;
	}

	/**
	 * Returns an open {@link Reader} for the DBMS specific query file. The caller will be responsible for closing the reader, 
	 * creating clients should strongly consider wrapping in another reader that does this on Reader.close().
	 * @param queryFileName the query file to open, must not be null.
	 * @return an open {@link Reader}, or null if the file does not exist or cannot be read.
	 * @throws FileNotFoundException 
	 */
	protected Reader getDBMSQueryFileReader(String queryFileName) throws FileNotFoundException
	{
		if (queryFileName == null)
			throw new IllegalArgumentException("The query file name must not be null");

		BufferedReader result = null;
		File dbmsDir = new File(m_queryFileBaseDirectory, m_dbmsName);
		if(dbmsDir.isDirectory())
		{
			File dbmsBuiltInFile = new File(dbmsDir, queryFileName);
			if(dbmsBuiltInFile.isFile() && dbmsBuiltInFile.canRead())
			{
				result = new BufferedReader(new FileReader(dbmsBuiltInFile));
			}
		}
		
		return result;
	}
	
	@Override
	public void fileChanged()
	{
		try
		{
			LoggerConstants.DEFAULT_LOGGER.info("Query file changed, reloading {}.", m_queryFile);
			// Only IOException is caught. On failure the entries from the previous load stay in
			// use.
			loadQueries();
		}
		catch(IOException e)
		{
			// If this throws, log it so we don't cause the watcher thread to die a horrible death.
			LoggerConstants.DEFAULT_LOGGER.error("Failed to load queries from {}.", m_queryFile, e);
		}
	}

	@Override
	public Path getPath()
	{
		return m_queryFile.toPath();
	}
}
