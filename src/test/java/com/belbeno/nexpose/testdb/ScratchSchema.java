package com.belbeno.nexpose.testdb;

import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * A schema of a test's own in the database of the tests (the pluginhost.jdbc.url, .user and .password
 * settings, else nexpose_plugin_test on 127.0.0.1), built from the shipped scripts of the administration,
 * global and silo schemas (install/shared/sql/postgresql), searched by its data source, dropped on close.
 */
public final class ScratchSchema implements AutoCloseable
{
	private static final File SQL_DIR = new File("install/shared/sql");

	private static final String[] SCRIPTS = {"nxadmin-ddl.sql", "nxadmin-init.sql", "nxglobal-ddl.sql", "nxglobal-init.sql", "nxsilo-ddl.sql"};

	private final String m_name;
	private final PGSimpleDataSource m_dataSource = new PGSimpleDataSource();

	/**
	 * Makes the schema anew, as FirstTimeConfigurator and the console's start leave the console's: the
	 * scripts (the global schema's names that the silo script qualifies point at it), the default silo with
	 * its profile, and the roles' sequence.
	 */
	public ScratchSchema(String name) throws IOException, SQLException
	{
		m_name = name;
		m_dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
		m_dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
		m_dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
		StringBuilder sql = new StringBuilder("DROP SCHEMA IF EXISTS " + name + " CASCADE; CREATE SCHEMA " + name + "; SET search_path TO " + name + ";\n");
		for (String script : SCRIPTS)
			sql.append(new String(Files.readAllBytes(new File(new File(SQL_DIR, "postgresql"), script).toPath()), StandardCharsets.UTF_8)
				.replace("nxglobal.", name + ".")).append(";\n");
		sql.append("INSERT INTO silos (silo_id, silo_name, siloprof_id) VALUES ('default', 'Default Silo', 'default');"
			+ "SELECT setval('global_roles_role_id_seq', CASE WHEN MAX(role_id) IS NULL THEN 1 ELSE MAX(role_id) END) FROM global_roles;");
		execute(sql.toString());
		m_dataSource.setCurrentSchema(name);
	}

	public PGSimpleDataSource getDataSource()
	{
		return m_dataSource;
	}

	/**
	 * The shipped query file of that name, with the PostgreSQL overlay, as the console loads it.
	 */
	public LegacyPreparedStatementFactoryReloadingQueryMap queries(String file) throws IOException
	{
		return new LegacyPreparedStatementFactoryReloadingQueryMap(SQL_DIR, "postgresql", file);
	}

	public void execute(String sql) throws SQLException
	{
		try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement())
		{
			statement.execute(sql);
		}
	}

	/**
	 * The first column of each row of the query, as text.
	 */
	public List<String> column(String sql) throws SQLException
	{
		List<String> values = new ArrayList<>();
		try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement();
			ResultSet rows = statement.executeQuery(sql))
		{
			while (rows.next())
				values.add(rows.getString(1));
		}
		return values;
	}

	@Override
	public void close() throws SQLException
	{
		m_dataSource.setCurrentSchema(null);
		execute("DROP SCHEMA IF EXISTS " + m_name + " CASCADE");
	}
}
