package com.belbeno.nex.system.db.schema;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

/**
 * Gives the SQL scripts of each kind of schema: the DDL that builds it ("nxglobal-ddl.sql"), the
 * data that fills it when new ("nxglobal-init.sql"), each upgrade ("nxsilo-upgrade-212.sql") and
 * what runs after an upgrade ("nxsilo-alter-212.sql").
 */
public class SchemaProvider
{
	private final FileSystemSchemaLocator m_locator;

	public SchemaProvider(FileSystemSchemaLocator locator)
	{
		m_locator = locator;
	}

	/**
	 * @throws FileNotFoundException If there is no DDL script for the schema.
	 */
	public Reader getSchemaDDL(SchemaType type) throws IOException
	{
		return getRequired(type + "-ddl.sql");
	}

	/**
	 * @throws FileNotFoundException If there is no data script for the schema.
	 */
	public Reader getSchemaInit(SchemaType type) throws IOException
	{
		return getRequired(type + "-init.sql");
	}

	/**
	 * @param version The version of the upgrade.
	 * @return The script of the upgrade of the schema to the version, or null where it has none.
	 */
	public Reader getSchemaUpgrade(SchemaType type, int version) throws IOException
	{
		return m_locator.getScript(type + "-upgrade-" + version + ".sql");
	}

	/**
	 * @param version The version of the upgrade.
	 * @return The script that the upgrade runs after it, such as the privileges of the silo's user on
	 *         what it made, or null where it has none.
	 */
	public Reader getSchemaAlter(SchemaType type, int version) throws IOException
	{
		return m_locator.getScript(type + "-alter-" + version + ".sql");
	}

	private Reader getRequired(String name) throws IOException
	{
		Reader script = m_locator.getScript(name);
		if (script == null)
			throw new FileNotFoundException("Missing schema script: " + name);
		return script;
	}
}
