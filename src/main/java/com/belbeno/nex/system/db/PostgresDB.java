package com.belbeno.nex.system.db;

import com.belbeno.db.postgres.AuthMethod;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.os.OSException;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.postgresql.PGConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A PostgreSQL database of the console: the server installed under a root directory (its programs in
 * {@code bin}, its data in {@code nxpdata}), which the console starts and stops when it is embedded,
 * and the database that the configuration names on it.
 */
public class PostgresDB
{
	/** The name of the database service that the installer sets up. */
	public static final String DEFAULT_SERVICE_NAME = "nxpgsql";

	/** The directory of the data under the root directory. */
	private static final String DATA_DIRECTORY = "nxpdata";

	/** The directory of the programs under the root directory. */
	private static final String BIN_DIRECTORY = "bin";

	/** The entry of a backup that holds the dump of the database. */
	private static final String DUMP_ENTRY = "nxpgsql.dump";

	/** The start of the entries of a backup that hold the data files. */
	private static final String DATA_ENTRY_PREFIX = "nxpgsql/" + DATA_DIRECTORY + "/";

	private static final Pattern PORT_SETTING = Pattern.compile("^\\s*#?\\s*port\\s*=.*$", Pattern.MULTILINE);

	private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

	private File m_rootDir;
	private final DBConfig m_config;
	private final String m_serviceName;

	/**
	 * @param rootDir The directory that the server is installed in.
	 * @param config The database to connect to.
	 * @throws SQLException If the PostgreSQL driver is missing.
	 */
	public PostgresDB(File rootDir, DBConfig config) throws SQLException
	{
		this(rootDir, config, DEFAULT_SERVICE_NAME);
	}

	/**
	 * @param serviceName The name of the system service that runs the server.
	 */
	public PostgresDB(File rootDir, DBConfig config, String serviceName) throws SQLException
	{
		try
		{
			Class.forName("org.postgresql.Driver");
		}
		catch (ClassNotFoundException e)
		{
			throw new SQLException("The PostgreSQL driver is missing.", e);
		}
		m_rootDir = rootDir;
		m_config = config;
		m_serviceName = serviceName;
	}

	public DBConfig getConfig()
	{
		return m_config;
	}

	/**
	 * @return The canonical path of the directory that the server is installed in.
	 * @throws IOException If the path can't be resolved.
	 */
	public File getRootDirectory() throws IOException
	{
		return m_rootDir.getCanonicalFile();
	}

	public File getDataDirectory()
	{
		return new File(m_rootDir, DATA_DIRECTORY);
	}

	public File getBinDirectory()
	{
		return new File(m_rootDir, BIN_DIRECTORY);
	}

	/**
	 * @return The script that runs the server as a daemon, or null where the installation has none.
	 */
	public File getDaemonScript()
	{
		File script = new File(m_rootDir, m_serviceName);
		return script.isFile() ? script : null;
	}

	/**
	 * Stops the server if it runs, then moves the installation to another directory, which must not exist yet.
	 */
	public void moveRootDirectory(File destination) throws IOException, SQLException
	{
		shutdownDB();
		Files.move(m_rootDir.toPath(), destination.toPath());
		m_rootDir = destination;
	}

	/**
	 * @return A new connection to the database.
	 */
	public Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(getURL(m_config.getName()), m_config.getProperties());
	}

	/**
	 * @param properties Connection properties that are added to those of the configuration.
	 * @return A factory of connections to the database, for a pool.
	 */
	public ConnectionFactory getConnectionFactory(Properties... properties)
	{
		Properties merged = new Properties();
		merged.putAll(m_config.getProperties());
		for (Properties extra : properties)
			merged.putAll(extra);
		return new DriverManagerConnectionFactory(getURL(m_config.getName()), merged);
	}

	/**
	 * Starts a COPY into a table on a connection of its own, which closing the stream closes.
	 *
	 * @param siloID The silo whose schema comes first in the search path, or null for the global and
	 *        administrative schemas alone.
	 * @param table The table, qualified where needed.
	 * @param columns The columns that each row holds; all when none are given.
	 */
	public PostgresCopyOutputStream getCopyOutputStream(SiloID siloID, String table, String... columns)
		throws SQLException
	{
		final Connection connection = getConnection();
		try
		{
			SearchPath path = new SearchPath(Schema.GLOBAL_SCHEMA, Schema.ADMIN_SCHEMA);
			Postgres.setSearchPath(connection, siloID == null ? path : path.prepend(new SiloSchema(siloID)));
			return new PostgresCopyOutputStream(connection, table, columns)
			{
				@Override
				public void close() throws SQLException
				{
					try
					{
						super.close();
					}
					finally
					{
						connection.close();
					}
				}
			};
		}
		catch (SQLException e)
		{
			connection.close();
			throw e;
		}
	}

	/**
	 * @return Whether the database of the configuration is on the server.
	 */
	public boolean exists() throws SQLException
	{
		try (Connection connection = getServerConnection();
			PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?"))
		{
			statement.setString(1, m_config.getName());
			try (ResultSet result = statement.executeQuery())
			{
				return result.next();
			}
		}
	}

	/**
	 * Creates the database of the configuration on the server.
	 */
	public void create() throws SQLException
	{
		try (Connection connection = getServerConnection(); Statement statement = connection.createStatement())
		{
			statement.executeUpdate("CREATE DATABASE " + Postgres.escapeName(m_config.getName()) + " ENCODING 'UTF8'");
		}
	}

	/**
	 * Starts the server unless it already runs.
	 *
	 * @throws SQLException If the server does not start.
	 */
	public void startupDBSystem() throws SQLException
	{
		try
		{
			if (!isRunning())
				runTool("pg_ctl", "start", "-w", "-D", getDataDirectory().getPath(), "-l",
					new File(getDataDirectory(), m_serviceName + ".log").getPath());
		}
		catch (IOException e)
		{
			throw new SQLException("The database server did not start.", e);
		}
	}

	/**
	 * Stops the server where it runs embedded under the root directory.
	 *
	 * @throws SQLException If the server does not stop.
	 */
	public void shutdownDBSystem() throws SQLException
	{
		try
		{
			if (m_config.isEmbedded())
				shutdownDB();
		}
		catch (IOException e)
		{
			throw new SQLException("The database server did not stop.", e);
		}
	}

	/**
	 * Stops the server if it runs.
	 */
	public void shutdownDB() throws SQLException, IOException
	{
		if (isRunning())
			runTool("pg_ctl", "stop", "-w", "-m", "fast", "-D", getDataDirectory().getPath());
	}

	/**
	 * Stops the server's service.
	 *
	 * @throws OSException If the service's process does not stop.
	 */
	public void stopDBService() throws SQLException, OSException
	{
		try
		{
			shutdownDB();
		}
		catch (IOException e)
		{
			throw new OSException("The database service did not stop: " + e.getMessage());
		}
	}

	/**
	 * Stops the system service of a server on Windows.
	 *
	 * @param user The account that runs the service.
	 * @param password The account's password.
	 * @param serviceName The name of the service.
	 * @param installPath The directory that the server is installed in.
	 */
	public static void stopDBService(String user, String password, String serviceName, File installPath)
		throws IOException
	{
		run(installPath, Arrays.asList("net", "stop", serviceName), false, null);
	}

	/**
	 * @return The version of the server, such as "9.4.26".
	 * @throws IllegalStateException If the running server can't be asked.
	 */
	public String getDBVersion()
	{
		try (Connection connection = getConnection(); Statement statement = connection.createStatement();
			ResultSet result = statement.executeQuery("SHOW server_version"))
		{
			result.next();
			return result.getString(1);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Unable to read the version of the database server.", e);
		}
	}

	public int getMajorVersion()
	{
		return getVersionPart(1);
	}

	public int getMinorVersion()
	{
		return getVersionPart(2);
	}

	public int getMaintenanceVersion()
	{
		return getVersionPart(3);
	}

	public int getMajorVersionNumber()
	{
		return getMajorVersion();
	}

	public int getMinorVersionNumber()
	{
		return getMinorVersion();
	}

	/**
	 * @return The version of the console's schema that the database holds.
	 */
	public int getSchemaVersion() throws SQLException
	{
		try (Connection connection = getConnection(); Statement statement = connection.createStatement();
			ResultSet result = statement.executeQuery("SELECT max(ver_no) FROM " + Schema.ADMIN_SCHEMA.getName()
				+ ".nxp_dbver"))
		{
			return result.next() ? result.getInt(1) : -1;
		}
	}

	/**
	 * @return The size on disk of the database in bytes.
	 */
	public long getSize() throws SQLException
	{
		try (Connection connection = getConnection(); Statement statement = connection.createStatement();
			ResultSet result = statement.executeQuery("SELECT pg_database_size(current_database())"))
		{
			result.next();
			return result.getLong(1);
		}
	}

	/**
	 * @return The size on disk in bytes of each schema of the database, by its name.
	 */
	public Map<String, Long> getSchemasSizes() throws SQLException
	{
		Map<String, Long> sizes = new LinkedHashMap<>();
		try (Connection connection = getConnection(); Statement statement = connection.createStatement();
			ResultSet result = statement.executeQuery("SELECT n.nspname, sum(pg_total_relation_size(c.oid)) "
				+ "FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.relkind IN ('r', 'm') "
				+ "AND n.nspname NOT IN ('pg_catalog', 'information_schema') GROUP BY n.nspname ORDER BY n.nspname"))
		{
			while (result.next())
				sizes.put(result.getString(1), result.getLong(2));
		}
		return sizes;
	}

	/**
	 * @return The tables of the schemas that the connection searches.
	 */
	public String[] getTableNames(Connection connection) throws SQLException
	{
		return query(connection, "SELECT tablename FROM pg_tables WHERE schemaname = ANY (current_schemas(false)) "
			+ "ORDER BY tablename");
	}

	/**
	 * @return The tables of a schema.
	 */
	public String[] getTableNames(Connection connection, Schema schema) throws SQLException
	{
		return query(connection, "SELECT tablename FROM pg_tables WHERE schemaname = ? ORDER BY tablename",
			schema.getName());
	}

	/**
	 * @return The indexes of a table of the schemas that the connection searches.
	 */
	public String[] getIndexNames(Connection connection, String table) throws SQLException
	{
		return query(connection, "SELECT indexname FROM pg_indexes WHERE tablename = ? "
			+ "AND schemaname = ANY (current_schemas(false)) ORDER BY indexname", table);
	}

	/**
	 * Sets the port of the server in its configuration; it takes effect when the server starts.
	 */
	public void changePort(int port) throws SQLException, IOException
	{
		File configFile = new File(getDataDirectory(), "postgresql.conf");
		String text = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
		Matcher matcher = PORT_SETTING.matcher(text);
		String setting = "port = " + port;
		text = matcher.find() ? matcher.replaceFirst(setting) : text + System.lineSeparator() + setting
			+ System.lineSeparator();
		Files.write(configFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return The port that the running server listens on.
	 */
	public int getDBPort() throws SQLException
	{
		try (Connection connection = getConnection(); Statement statement = connection.createStatement();
			ResultSet result = statement.executeQuery("SHOW port"))
		{
			result.next();
			return Integer.parseInt(result.getString(1));
		}
	}

	/**
	 * Sets how the server authenticates connections from this machine (pg_hba.conf); it takes effect
	 * when the server starts.
	 */
	public void changeLocalAuthMethod(AuthMethod method) throws SQLException, IOException
	{
		File hbaFile = new File(getDataDirectory(), "pg_hba.conf");
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(hbaFile.toPath(), StandardCharsets.UTF_8))
		{
			String trimmed = line.trim();
			String[] fields = trimmed.split("\\s+");
			int index = trimmed.startsWith("local") ? 3 : trimmed.startsWith("host") && fields.length > 4
				&& isLocalAddress(fields[3]) ? 4 : -1;
			if (index >= 0 && fields.length > index)
				line = line.replaceFirst("^(\\s*(?:\\S+\\s+){" + index + "})\\S+",
					"$1" + Matcher.quoteReplacement(method.getConfigName()));
			lines.add(line);
		}
		Files.write(hbaFile.toPath(), lines, StandardCharsets.UTF_8);
	}

	/**
	 * Sets the password of a database user.
	 */
	public void resetPassword(String user, String password) throws SQLException
	{
		try (Connection connection = getServerConnection())
		{
			connection.unwrap(PGConnection.class).alterUserPassword(user, password.toCharArray(), null);
		}
	}

	/**
	 * Updates the planner's statistics of every database of the server, in stages.
	 *
	 * @throws InterruptedException If the thread is interrupted while it waits for the stages.
	 */
	public void vacuumDBAnalyzeInStages() throws SQLException, IOException, InterruptedException
	{
		try
		{
			runTool("vacuumdb", "--all", "--analyze-in-stages", "-p", Integer.toString(m_config.getPort()));
		}
		catch (IOException e)
		{
			if (e.getCause() instanceof InterruptedException)
				throw (InterruptedException) e.getCause();
			throw e;
		}
	}

	/**
	 * Writes the database into a backup archive.
	 *
	 * @param rootDir The console's directory (the work directory of the dump).
	 * @param platformIndependent Whether to write a dump of the database, which any platform
	 *        restores, rather than the server's data files.
	 */
	public void backup(File rootDir, ZipOutputStream zip, boolean platformIndependent) throws SQLException, IOException
	{
		if (platformIndependent)
		{
			File dump = File.createTempFile("nxpgsql", ".dump", rootDir);
			try
			{
				runTool("pg_dump", "-Fc", "-h", m_config.getHost(), "-p", Integer.toString(m_config.getPort()),
					"-f", dump.getPath(), m_config.getName());
				zip.putNextEntry(new ZipEntry(DUMP_ENTRY));
				Files.copy(dump.toPath(), zip);
				zip.closeEntry();
			}
			finally
			{
				Files.deleteIfExists(dump.toPath());
			}
		}
		else
		{
			File dataDir = getDataDirectory();
			for (File file : listFiles(dataDir))
			{
				String name = dataDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(DATA_ENTRY_PREFIX + name));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	/**
	 * Restores the database from a backup archive that {@link #backup} wrote.
	 *
	 * @param rootDir The console's directory.
	 * @param useNativePathSeparation Whether the archive holds the server's data files rather than a
	 *        dump.
	 */
	public void restore(File archive, File rootDir, boolean useNativePathSeparation) throws SQLException, IOException
	{
		try (ZipFile zip = new ZipFile(archive))
		{
			ZipEntry dumpEntry = zip.getEntry(DUMP_ENTRY);
			if (dumpEntry != null && !useNativePathSeparation)
			{
				File dump = File.createTempFile("nxpgsql", ".dump", rootDir);
				try
				{
					try (InputStream in = zip.getInputStream(dumpEntry))
					{
						Files.copy(in, dump.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
					startupDBSystem();
					runTool("pg_restore", "--clean", "--if-exists", "-h", m_config.getHost(), "-p",
						Integer.toString(m_config.getPort()), "-d", m_config.getName(), dump.getPath());
					shutdownDBSystem();
				}
				finally
				{
					Files.deleteIfExists(dump.toPath());
				}
				return;
			}
			File dataDir = getDataDirectory();
			for (ZipEntry entry : java.util.Collections.list(zip.entries()))
			{
				if (entry.isDirectory() || !entry.getName().startsWith(DATA_ENTRY_PREFIX))
					continue;
				File target = new File(dataDir, entry.getName().substring(DATA_ENTRY_PREFIX.length()));
				if (!target.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator))
					throw new IOException("Backup entry outside the data directory: " + entry.getName());
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target))
				{
					in.transferTo(out);
				}
			}
		}
	}

	/**
	 * @return Whether the server answers on its port.
	 */
	private boolean isRunning()
	{
		try (Connection connection = getServerConnection())
		{
			return connection.isValid(5);
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	private static boolean isLocalAddress(String address)
	{
		return address.equals("127.0.0.1/32") || address.equals("::1/128") || address.equals("localhost")
			|| address.equals("samehost");
	}

	private Connection getServerConnection() throws SQLException
	{
		return DriverManager.getConnection(getURL("postgres"), m_config.getProperties());
	}

	private String getURL(String database)
	{
		return Postgres.composeDbUrl(m_config.getHost(), m_config.getPort(), database);
	}

	private int getVersionPart(int part)
	{
		String version = getDBVersion();
		Matcher matcher = VERSION.matcher(version);
		if (!matcher.find())
			throw new IllegalStateException("Unknown server version: " + version);
		String value = matcher.group(part);
		return value == null ? 0 : Integer.parseInt(value);
	}

	private static String[] query(Connection connection, String sql, String... values) throws SQLException
	{
		List<String> names = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				statement.setString(i + 1, values[i]);
			try (ResultSet result = statement.executeQuery())
			{
				while (result.next())
					names.add(result.getString(1));
			}
		}
		return names.toArray(new String[0]);
	}

	private static List<File> listFiles(File directory)
	{
		List<File> files = new ArrayList<>();
		File[] children = directory.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
					files.addAll(listFiles(child));
				else if (!child.getName().equals("postmaster.pid"))
					files.add(child);
			}
		}
		return files;
	}

	/**
	 * Runs a program of the server's bin directory, or the one on the path where the console has no
	 * server of its own (an outside PostgreSQL), with the password of the configuration.
	 */
	private void runTool(String tool, String... arguments) throws IOException
	{
		List<String> command = new ArrayList<>();
		File program = new File(getBinDirectory(), tool);
		if (!program.exists())
			program = new File(getBinDirectory(), tool + ".exe");
		command.add(program.exists() ? program.getPath() : tool);
		command.addAll(Arrays.asList(arguments));
		if (m_config.getUser() != null && !tool.equals("pg_ctl"))
			command.addAll(Arrays.asList("-U", m_config.getUser()));
		run(m_rootDir, command, true, m_config.getUserPassword());
	}

	private static void run(File workDir, List<String> command, boolean check, String password) throws IOException
	{
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (password != null)
			builder.environment().put("PGPASSWORD", password);
		if (workDir != null && workDir.isDirectory())
			builder.directory(workDir);
		Process process = builder.start();
		String output;
		try (InputStream in = process.getInputStream())
		{
			output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try
		{
			int exit = process.waitFor();
			if (check && exit != 0)
				throw new IOException(command.get(0) + " exited with " + exit + ": " + output.trim());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
