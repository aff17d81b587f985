package com.belbeno.nex.system.db.schema.upgrade;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.logging.LogContext;
import com.belbeno.nex.system.db.command.DBCommandRunner;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nex.system.db.schema.SchemaType;
import com.belbeno.nex.system.db.schema.SiloSchema;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the schema of a silo, one version at a time, with the scripts of the schema provider.
 */
public class DBUpgrader
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DBUpgrader.class);

	private final SchemaProvider m_schemaProvider;

	public DBUpgrader(SchemaProvider schemaProvider)
	{
		m_schemaProvider = schemaProvider;
	}

	/**
	 * Runs the silo upgrade script of a version in the silo's schema; a version without a script
	 * changes nothing.
	 *
	 * @param searchPath The schemas that the script's names resolve in.
	 * @param context The context of the log lines.
	 */
	public void upgradeSchema(Connection connection, Statement statement, int version, SiloSchema silo,
		SearchPath searchPath, LogContext context) throws SQLException, IOException
	{
		try (Reader script = m_schemaProvider.getSchemaUpgrade(SchemaType.SILO, version))
		{
			if (script == null)
				return;
			LOGGER.info("Upgrading schema {} to version {} ({}).", silo, version, context);
			Postgres.setSearchPath(connection, searchPath);
			new DBCommandRunner(script, statement, silo).runCommands();
		}
	}

	/**
	 * Runs a script that grants the silo's database user its privileges in the silo's schema.
	 */
	public void setSiloSchemaPrivilege(SiloSchema silo, Reader script, Connection connection, SearchPath searchPath)
		throws SQLException, IOException
	{
		Postgres.setSearchPath(connection, searchPath);
		try (Statement statement = connection.createStatement())
		{
			new DBCommandRunner(script, statement, silo).runCommands();
		}
	}
}
