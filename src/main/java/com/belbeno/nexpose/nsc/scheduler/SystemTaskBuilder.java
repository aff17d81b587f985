/*
 * Turns job details into the concrete maintenance task to queue. The generic build method picks
 * the overload by the runtime type of the details. Each overload then copies the detail settings
 * into string task parameters, and passes the shared NSC provider to the task it creates.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.scheduler.system.dao.BackupDetails;
import com.belbeno.nex.scheduler.system.dao.ISystemJobDetails;
import com.belbeno.nex.scheduler.system.dao.MaintenanceDetails;
import com.belbeno.nexpose.nsc.maintenance.BackupTask;
import com.belbeno.nexpose.nsc.maintenance.BaseMaintenanceTask;
import com.belbeno.nexpose.nsc.maintenance.DBMaintenanceTask;

public class SystemTaskBuilder {

  private SystemRestartJobNSCProvider m_nscProvider;

  public void setSystemRestartJobNSCProvider(SystemRestartJobNSCProvider nscProvider) {
    this.m_nscProvider = Contracts.nonNullValue(nscProvider, "systemRestartJobNSCProvider");
  }

  public SystemTaskBuilder(SystemRestartJobNSCProvider nscProvider) {
    setSystemRestartJobNSCProvider(nscProvider);
  }

  /**
   * The casts route the call to the matching specific overload. A null argument fails both
   * instanceof checks, so details.getClass() below throws NullPointerException.
   */
  public BaseMaintenanceTask build(ISystemJobDetails details) {
    if (details instanceof MaintenanceDetails) {
      return build((MaintenanceDetails) details);
    } else if (details instanceof BackupDetails) {
      return build((BackupDetails) details);
    }
    throw new IllegalArgumentException(details.getClass() + "is not supported.");
  }


  public DBMaintenanceTask build(MaintenanceDetails details) {
    DBMaintenanceTask task = new DBMaintenanceTask(m_nscProvider);

    // Flags are stored as "1" or "0". For example, cleanup on with reindex and compression off
    // gives cleanup=1, reindex=0 and compress=0.
    task.setParam("cleanup", details.performCleanup() ? "1" : "0");
    task.setParam("reindex", details.performReindex() ? "1" : "0");
    task.setParam("compress", details.performCompression() ? "1" : "0");

    return task;
  }

  /**
   * @param details backup details to build from
   * @return a {@link BackupTask} from the {@link BackupDetails} input
   */
  public BackupTask build(BackupDetails details) {
    BackupTask task = new BackupTask(m_nscProvider);
    task.setParam("backupDesc", details.getDescription());
    // Unlike the maintenance flags, this boolean is stored as "true" or "false".
    task.setParam("platformIndependent", String.valueOf(details.isPlatformIndependent()));
    return task;
  }
}
