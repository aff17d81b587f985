package com.belbeno.nex.system.db.connection;

/**
 * The sizes of the database connection pools of the console.
 */
public class ConnectionPoolConfig
{
	/** -1, as in DBManager, is no limit; a pool of 0 would never hand out a connection. */
	private int m_maximumAdminDBConnectionPoolSize = -1;
	private int m_maximumSiloDBConnectionPoolSize = -1;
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
