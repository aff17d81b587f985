package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.nex.system.db.PostgresDB;

/**
 * Both databases are supplied by the caller. Failures are reported as MigrationException.
 */
public interface IPostgresTranferer
{
	/**
	 * Transfers from the source postgresql database to the destination one.
	 * @param src
	 * @param dest
	 * @throws MigrationException
	 */
	public void transfer(PostgresDB src, PostgresDB dest) throws MigrationException;
}
