package com.belbeno.nex.system.db.connection;

import com.belbeno.nexpose.datastore.DBManager;

/**
 * The sizes of the database connection pools of the console.
 */
public class ConnectionPoolConfig
{
	/** No limit by default; a pool of 0 would never hand out a connection. */
	private int m_maximumAdminDBConnectionPoolSize = DBManager.ADMIN_POOL_DEFAULT_MAXIMUM_CONNECTIONS;
	private int m_maximumSiloDBConnectionPoolSize = DBManager.SILO_POOL_DEFAULT_MAXIMUM_CONNECTIONS;
	private int m_maximumPreparedStatementPoolSize;

	public int getMaximumAdminDBConnectionPoolSize()
	{
		return m_maximumAdminDBConnectionPoolSize;
	}

	public void setMaximumAdminDBConnectionPoolSize(int maximumAdminDBConnectionPoolSize)
	{
		m_maximumAdminDBConnectionPoolSize = maximumAdminDBConnectionPoolSize;
	}

	public int getMaximumSiloDBConnectionPoolSize()
	{
		return m_maximumSiloDBConnectionPoolSize;
	}

	public void setMaximumSiloDBConnectionPoolSize(int maximumSiloDBConnectionPoolSize)
	{
		m_maximumSiloDBConnectionPoolSize = maximumSiloDBConnectionPoolSize;
	}

	public int getMaximumPreparedStatementPoolSize()
	{
		return m_maximumPreparedStatementPoolSize;
	}

	public void setMaximumPreparedStatementPoolSize(int maximumPreparedStatementPoolSize)
	{
		m_maximumPreparedStatementPoolSize = maximumPreparedStatementPoolSize;
	}
}
