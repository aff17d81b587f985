package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.nex.system.db.PostgresDB;

/**
 * Implementations report any failure as MigrationException.
 */
public interface IPostgresMigrator
{
	/**
	 * Methods to perform the migration required to configure
	 * the postgresql database for use by nexpose.
	 * @param postgres
	 * @throws MigrationException
	 */
	public void migrate(PostgresDB postgres) throws MigrationException;
}
