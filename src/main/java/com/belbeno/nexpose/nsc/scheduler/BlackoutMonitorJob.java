package com.belbeno.nexpose.nsc.scheduler;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job scheduled to monitor running blackouts; it currently does nothing.
 */
public class BlackoutMonitorJob implements Job {

  /**
   * Does nothing.
   *
   * @param jobExecutionContext contains the job data
   * @throws JobExecutionException
   */
  @Override
  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    //nothing to do here
  }
}
