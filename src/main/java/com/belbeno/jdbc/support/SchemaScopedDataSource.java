package com.belbeno.jdbc.support;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.SearchPath;

/**
 * A data source whose connections search the given schema first.
 */
public class SchemaScopedDataSource implements DataSource
{
    private final DataSource m_dataSource;
    private final String m_schema;

    public SchemaScopedDataSource(DataSource dataSource, String schema)
    {
        m_dataSource = dataSource;
        m_schema = schema;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return scoped(m_dataSource.getConnection());
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException
    {
        return scoped(m_dataSource.getConnection(user, password));
    }

    private Connection scoped(Connection connection) throws SQLException
    {
        Postgres.setSearchPath(connection, new SearchPath(java.util.Collections.singletonList(Postgres.escapeName(m_schema))));
        return connection;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException
    {
        return m_dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException
    {
        m_dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException
    {
        m_dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException
    {
        return m_dataSource.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        return m_dataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException
    {
        return type.isInstance(this) ? type.cast(this) : m_dataSource.unwrap(type);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException
    {
        return type.isInstance(this) || m_dataSource.isWrapperFor(type);
    }
}
