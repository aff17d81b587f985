/*
 * Overrides getJobDetails so this job type returns backup details fetched through the scheduler
 * service field it inherits.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.nex.scheduler.system.dao.BackupDetails;

/**
 * BackupJob is extended from SystemRestartJob
 */
public class BackupJob extends SystemRestartJob {

  /** {@inheritDoc} */
  @Override
  public BackupDetails getJobDetails() {
    return m_systemSchedulerService.getBackupDetails();
  }
}
