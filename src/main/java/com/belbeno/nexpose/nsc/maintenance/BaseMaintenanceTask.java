package com.belbeno.nexpose.nsc.maintenance;

/**
 * Base Class for the Maintenance Tasks.
 *
 */
public abstract class BaseMaintenanceTask extends BaseTask {

  /**
   * Only subclasses construct this; all shared state is set up by BaseTask.
   */
  protected BaseMaintenanceTask() {
  }

}
