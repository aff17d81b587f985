package com.belbeno.nex.system.db.schema;

import com.belbeno.nex.system.db.command.DBCommandRunner;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

/**
 * Builds a schema from its DDL script: its tables and sequences, its indexes and its constraints,
 * each part where it is asked for.
 */
public class SchemaCreator extends DBCommandRunner
{
	private static final Pattern INDEX = Pattern.compile("create\\s+(?:unique\\s+)?index\\s.*", Pattern.CASE_INSENSITIVE);
	private static final Pattern CONSTRAINT = Pattern.compile("alter\\s+table\\s.*\\sadd\\s+constraint\\s.*",
		Pattern.CASE_INSENSITIVE);

	private final boolean m_createTables;
	private final boolean m_createIndexes;
	private final boolean m_createConstraints;
	private final Pattern m_commandPattern;

	/**
	 * @param schema The schema to build.
	 * @param sqlIn The DDL script.
	 * @param statement The statement that runs the commands.
	 * @param createTables Whether to run the commands that are neither indexes nor constraints.
	 * @param createIndexes Whether to create the indexes.
	 * @param createConstraints Whether to add the constraints.
	 * @param commandPattern The pattern that the commands to run match, or null for all.
	 */
	public SchemaCreator(Schema schema, Reader sqlIn, Statement statement, boolean createTables,
		boolean createIndexes, boolean createConstraints, Pattern commandPattern)
	{
		super(sqlIn, statement, schema);
		m_createTables = createTables;
		m_createIndexes = createIndexes;
		m_createConstraints = createConstraints;
		m_commandPattern = commandPattern;
	}

	@Override
	public void runCommands() throws SQLException, IOException
	{
		runCommands(m_commandPattern);
	}

	@Override
	protected String transformCommand(String command)
	{
		boolean wanted;
		if (INDEX.matcher(command).matches())
			wanted = m_createIndexes;
		else if (CONSTRAINT.matcher(command).matches())
			wanted = m_createConstraints;
		else
			wanted = m_createTables;
		return wanted ? command : null;
	}
}
