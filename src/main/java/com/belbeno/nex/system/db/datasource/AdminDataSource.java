package com.belbeno.nex.system.db.datasource;

import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SiloSchema;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Connections of the administrator pool. Bound to a silo, a connection searches the silo's schema first, then
 * the global and the administration schemas; unbound, it searches the administration and global schemas.
 */
public class AdminDataSource extends DelegatingDataSource
{
	private final SiloID m_siloID;

	/**
	 * @param siloID The silo that the connections are bound to, or {@code null}.
	 */
	public AdminDataSource(DataSource dataSource, SiloID siloID)
	{
		super(dataSource);
		m_siloID = siloID;
	}

	/**
	 * @return The silo that the connections are bound to, or {@code null}.
	 */
	public SiloID getSiloID()
	{
		return m_siloID;
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		Connection connection = super.getConnection();
		ISchema[] searchPath = m_siloID == null ? new ISchema[] { Schema.ADMIN_SCHEMA, Schema.GLOBAL_SCHEMA }
				: new ISchema[] { new SiloSchema(m_siloID), Schema.GLOBAL_SCHEMA, Schema.ADMIN_SCHEMA };
		try
		{
			Postgres.setSearchPath(connection, searchPath);
		}
		catch (SQLException e)
		{
			connection.close();
			throw e;
		}
		return connection;
	}
}
