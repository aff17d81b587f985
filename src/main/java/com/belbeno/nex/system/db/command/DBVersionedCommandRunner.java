package com.belbeno.nex.system.db.command;

import com.belbeno.nex.system.db.schema.Schema;

import java.io.Reader;
import java.sql.Statement;

/**
 * Runs the script that fills a new schema with the data of its version.
 */
public class DBVersionedCommandRunner extends DBCommandRunner
{
	/**
	 * @param schema The schema that the script fills.
	 * @param sqlIn The script.
	 * @param statement The statement that runs the commands.
	 */
	public DBVersionedCommandRunner(Schema schema, Reader sqlIn, Statement statement)
	{
		super(sqlIn, statement, schema);
	}
}
