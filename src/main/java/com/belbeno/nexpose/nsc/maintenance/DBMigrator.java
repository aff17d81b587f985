/*
 * Creates a PostgreSQL migration task rooted at the console's root directory, gives it fixed
 * pgversion and pgbin parameters, and adds it to the maintenance manager.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.migration.IDBMigrator;
import com.belbeno.nexpose.nsc.NSC;

/**
 * Queues the PostgreSQL migration maintenance task.
 */
public class DBMigrator implements IDBMigrator
{
	public void prepareDBMigration()
	{
        LoggerConstants.DEFAULT_LOGGER.debug("Preparing to add DB migration task");

		PostgresMigrationTask postgresTask = new PostgresMigrationTask(NSC.getRootDir());
        MaintenanceManager maintenanceManager = NSC.getMaintenanceManager();

        postgresTask.setParam("pgversion", "PostgreSQL 9.4.1");
        postgresTask.setParam("pgbin", "postgres.zip");

        maintenanceManager.addTask(postgresTask);
	}
}
