package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.scheduler.ISchedulerProvider;
import com.belbeno.scheduler.Scheduler;

/**
 * Provider providing access to the Scheduler in the NexPose environment.
 */
public class SchedulerProvider implements ISchedulerProvider {
  
  @Override
  public Scheduler getScheduler() {
    // The scheduler is fetched from NSC on every call.
    return NSC.getScheduler();
  }
  
}
