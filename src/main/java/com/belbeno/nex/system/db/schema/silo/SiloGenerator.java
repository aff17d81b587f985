package com.belbeno.nex.system.db.schema.silo;

import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SchemaCreator;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nex.system.db.schema.SchemaType;
import com.belbeno.nex.system.db.schema.SiloSchema;

import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Makes the schema of a silo from the silo DDL and stores the silo, with the database that holds it.
 */
public class SiloGenerator
{
	private static final String DEFAULT_SILO_NAME = "Default Silo";

	private final SchemaProvider m_schemaProvider;
	private final DataSource m_dataSource;

	/**
	 * @param schemaProvider The scripts of the schemas.
	 * @param dataSource The administration database.
	 */
	public SiloGenerator(SchemaProvider schemaProvider, DataSource dataSource)
	{
		m_schemaProvider = schemaProvider;
		m_dataSource = dataSource;
	}

	/**
	 * Makes the schema of the default silo, its administrator user (a role of the connection's user, that
	 * owns the silo's report and asset manager schemas) and stores the silo.
	 *
	 * @param config The database of the silo, with the credentials of its user.
	 * @param encryptor Protects the password of the silo's database user.
	 */
	public void createDefaultSilo(DBConfig config, SecretEncryptor encryptor)
		throws SQLException, IOException, GeneralSecurityException
	{
		SiloSchema schema = new SiloSchema(SiloID.DEFAULT_SILO_ID);
		Connection connection = m_dataSource.getConnection();
		try (Statement statement = connection.createStatement())
		{
			statement.executeUpdate("CREATE SCHEMA IF NOT EXISTS " + schema);
			try (PreparedStatement role = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?"))
			{
				role.setString(1, schema.getAdminUser());
				if (!role.executeQuery().next())
					statement.executeUpdate("CREATE ROLE " + Postgres.escapeName(schema.getAdminUser()));
			}
			statement.executeUpdate("GRANT " + Postgres.escapeName(schema.getAdminUser()) + " TO CURRENT_USER");
			Postgres.setSearchPath(connection, new SearchPath(schema, Schema.GLOBAL_SCHEMA, Schema.ADMIN_SCHEMA));
			try (Reader ddl = m_schemaProvider.getSchemaDDL(SchemaType.SILO))
			{
				new SchemaCreator(schema, ddl, statement, true, true, true, null).runCommands();
			}

			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + Schema.ADMIN_SCHEMA
				+ ".silos (silo_id, silo_name, db_url, db_user, db_password) VALUES (?, ?, ?, ?, ?) "
				+ "ON CONFLICT (silo_id) DO UPDATE SET db_url = EXCLUDED.db_url, db_user = EXCLUDED.db_user, "
				+ "db_password = EXCLUDED.db_password"))
			{
				insert.setString(1, SiloID.DEFAULT_SILO_ID.getID());
				insert.setString(2, DEFAULT_SILO_NAME);
				insert.setString(3, Postgres.composeDbUrl(config.getHost(), config.getPort(), config.getName()));
				insert.setString(4, config.getUser());
				insert.setString(5, config.getUserPassword() == null ? null : encryptor.protect(config.getUserPassword()));
				insert.executeUpdate();
			}
		}
		finally
		{
			Postgres.setSearchPath(connection, new SearchPath(Schema.GLOBAL_SCHEMA, Schema.ADMIN_SCHEMA));
			connection.close();
		}
	}
}
