package com.belbeno.nex.system.db;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The configuration of the console's database: where it is, its name, and the connection properties (user and
 * password among them).
 */
public class DBConfig
{
	/** The database system that the console uses. */
	private static final String DBMS = "postgresql";

	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 5432;
	private static final String USER_PROPERTY = "user";
	private static final String PASSWORD_PROPERTY = "password";

	/** jdbc:postgresql://host[:port]/name */
	private static final Pattern URL = Pattern.compile("^jdbc:" + DBMS + "://([^:/]+)(?::(\\d+))?/([^?]+).*$");

	private final String m_host;
	private final int m_port;
	private final String m_name;
	private final Properties m_properties = new Properties();
	private boolean m_embedded;
	private int m_maintenanceThreadPoolSize;

	/**
	 * @param database The JDBC URL of the database, or the name of a database on this machine's default port.
	 */
	public DBConfig(String database)
	{
		Matcher url = URL.matcher(database);
		if (url.matches())
		{
			m_host = url.group(1);
			m_port = url.group(2) == null ? DEFAULT_PORT : Integer.parseInt(url.group(2));
			m_name = url.group(3);
		}
		else
		{
			m_host = DEFAULT_HOST;
			m_port = DEFAULT_PORT;
			m_name = database;
		}
	}

	public String getDBMS()
	{
		return DBMS;
	}

	public String getHost()
	{
		return m_host;
	}

	public int getPort()
	{
		return m_port;
	}

	/**
	 * @return The name of the database.
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * @return The catalog of the connections: the database.
	 */
	public String getCatalog()
	{
		return m_name;
	}

	/**
	 * @return The connection properties.
	 */
	public Properties getProperties()
	{
		return m_properties;
	}

	/**
	 * Replaces the connection properties by a copy of the given ones.
	 */
	public void setProperties(Properties properties)
	{
		m_properties.clear();
		m_properties.putAll(properties);
	}

	public void setProperty(String name, String value)
	{
		m_properties.setProperty(name, value);
	}

	public void setCredentials(String user, String password)
	{
		setProperty(USER_PROPERTY, user);
		setProperty(PASSWORD_PROPERTY, password);
	}

	public String getUser()
	{
		return m_properties.getProperty(USER_PROPERTY);
	}

	public String getUserPassword()
	{
		return m_properties.getProperty(PASSWORD_PROPERTY);
	}

	/**
	 * @return Whether the console runs the database server itself.
	 */
	public boolean isEmbedded()
	{
		return m_embedded;
	}

	public void setEmbedded(boolean embedded)
	{
		m_embedded = embedded;
	}

	public int getMaintenanceThreadPoolSize()
	{
		return m_maintenanceThreadPoolSize;
	}

	public void setMaintenanceThreadPoolSize(int maintenanceThreadPoolSize)
	{
		m_maintenanceThreadPoolSize = maintenanceThreadPoolSize;
	}
}
