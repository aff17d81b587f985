/*
 * Quartz job for recurring scheduled scans that chooses whether to resume, restart or newly start
 * a scan and hands that task to an IScheduleExecutor. execute() skips firings outside the time
 * window, and runJob skips the firing while the site is in blackout. Otherwise a
 * PreMultipleScanConverter supplies the last scheduled scan ID and the template. A paused last
 * scan is resumed when the payload allows it and restarted when it does not; with no paused scan,
 * a new one is started. Each task gets the window end from calculateEndTime, which
 * ScheduleDispatchable uses to pause the scan.
 */
package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scheduler.IScheduleExecutor;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.scheduler.StartScanPayload;

import java.util.Calendar;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class StartScan implements Job {

  ScanService m_scanService;
  SchedulerService m_schedulerService;
  /**
   * Created here rather than injected, and passed to every dispatchable task.
   */
  DateComparator m_dateComparator = new DateComparator();
  /**
   * Runs the dispatchable tasks; SynchronousScheduleExecutor runs them on the calling thread.
   */
  IScheduleExecutor m_executor;
  private Calendar m_clock;
  private static final String PAYLOAD = "PAYLOAD";

  public void setScanService(ScanService scanService) {
    m_scanService = scanService;
  }

  public void setSchedulerService(SchedulerService schedulerService) {
    m_schedulerService = schedulerService;
  }

  public void setClock(Calendar clock) {
    m_clock = clock;
  }

  public void setExecutor(IScheduleExecutor executor) {
    m_executor = executor;
  }

  @Override
  /**
   *  If within scheduled time, begin processing scheduled job:
   *
   *  1. Is there a scheduled scan that is resumable or restartable?
   *    Yes: Resume or restart paused scan.
   *    No: Request a new scan
   *
   */
  public void execute(JobExecutionContext context) throws JobExecutionException {
    StartScanPayload payload = (StartScanPayload) context.getJobDetail().getJobDataMap().get(PAYLOAD);
    SiloID siloID = payload.getSiloID();
    SiteID siteID = payload.getSiteID();
    // The job name must parse as an integer schedule ID.
    ScanScheduleID scheduleID = new ScanScheduleID(Integer.valueOf(context.getJobDetail().getKey().getName()));
    if (this.isWithinScheduledTime(context)) {
      runJob(context, payload, siloID, siteID, scheduleID);
    } else {
      DEFAULT_LOGGER.info("Handling misfired scan schedule. The time is now outside the scan's window and it has not been run.", LogUtils.forSilo(siloID), LogUtils.forSite(siteID));
    }
  }

  private void runJob(JobExecutionContext context, StartScanPayload payload, SiloID siloID, SiteID siteID, ScanScheduleID scheduleID) {
    if (!m_schedulerService.checkForBlackout(siloID, siteID)) {
      // invoke() must run before the converter's getters; the last scan ID may be null, which
      // isPaused treats as not paused.
      PreMultipleScanConverter converter = new PreMultipleScanConverter(siloID, siteID, scheduleID, m_schedulerService, m_scanService).invoke();
      ScanID scanID = getLastScheduledScanID(context, converter);
      ScanTemplateID scanTemplateID = converter.getScanTemplateID();
      if (isPaused(siloID, scanID)) {
        if(payload.isResumable()) {
          DEFAULT_LOGGER.info(LogUtils.format("Scheduled scan is paused, resuming previous scan. ", LogUtils.forSilo(siloID), LogUtils.forSite(siteID), LogUtils.forScan(scanID)));
          resumeScan(context, scanTemplateID, scanID);
        } else {
          DEFAULT_LOGGER.info(LogUtils.format("Scheduled scan is paused, starting new scheduled scan. ", LogUtils.forSilo(siloID), LogUtils.forSite(siteID), LogUtils.forScan(scanID)));
          restartScan(context, scheduleID, scanTemplateID, scanID);
        }
      } else {
        DEFAULT_LOGGER.info(LogUtils.format("Starting new scheduled scan. ", LogUtils.forSilo(siloID), LogUtils.forSite(siteID)));
        newScan(context, scheduleID, scanTemplateID);
      }
    } else {
      // A blackout at fire time skips this firing entirely; it is only logged.
      recordBlackoutEvent(siloID, siteID);
    }
  }

  private void recordBlackoutEvent(SiloID siloID, SiteID siteID) {
    DEFAULT_LOGGER.info(LogUtils.format("Scheduled scan did not start due to blackout period.", LogUtils.forSilo(siloID), LogUtils.forSite(siteID)));
  }

  void newScan(JobExecutionContext context, ScanScheduleID scheduleID, ScanTemplateID scanTemplateID) {
    NewScanDispatchable task = new NewScanDispatchable(context, scheduleID, scanTemplateID, calculateEndTime(context), m_scanService, m_dateComparator, m_schedulerService);
    m_executor.execute(task);
  }

  void restartScan(JobExecutionContext context, ScanScheduleID scheduleID, ScanTemplateID scanTemplateID, final ScanID scanID) {
    RestartScanDispatchable task = new RestartScanDispatchable(context, scheduleID, scanTemplateID, scanID, calculateEndTime(context), m_scanService, m_dateComparator, m_schedulerService);
    m_executor.execute(task);
  }

  void resumeScan(JobExecutionContext context, ScanTemplateID scanTemplateID, final ScanID scanID) {
    ResumeScanDispatchable task = new ResumeScanDispatchable(context, scanTemplateID, scanID, calculateEndTime(context), m_scanService, m_dateComparator, m_schedulerService);
    m_executor.execute(task);
  }


  /**
   * Returns null for a payload that is not time-limited. Otherwise the result is the previous fire
   * time plus the duration, e.g. 22:00 plus 4 hours gives 02:00 the next day.
   */
  Date calculateEndTime(JobExecutionContext context) {
    final StartScanPayload payload = (StartScanPayload) context.getJobDetail().getJobDataMap().get(PAYLOAD);
    Date endTime = null;
    if(payload.isTimeLimited()) {
      endTime = new Date(context.getTrigger().getPreviousFireTime().getTime() + payload.getDuration());
    }
    return endTime;
  }


  private long now() {
    long now = System.currentTimeMillis();
    if (m_clock != null) {
      now = m_clock.getTimeInMillis();
    }
    return now;
  }

  /**
   * A null scan ID gives false without calling the service. If the check throws, the stack trace
   * is printed and the result is false, so runJob starts a new scan.
   */
  boolean isPaused(SiloID siloID, ScanID scanID) {
    boolean isPaused = false;
    try {
      isPaused = new AdminSiloTask<>("StartScan.isPaused", siloID, () ->
          (scanID != null && m_scanService.isScanPaused(scanID))).runSynchronously();
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return isPaused;
  }


  ScanID getLastScheduledScanID(JobExecutionContext context, PreMultipleScanConverter converter) {
    return converter.getLastScheduledScanID();
  }

  /**
   * Same window rule as StartAdHocScan: with previous fire time 01:00 and duration 30 minutes, a
   * check at 01:45 skips the firing, while a payload that is not time-limited always runs.
   */
  private boolean isWithinScheduledTime(JobExecutionContext context) {
    boolean isWithin = true;
    final Date previousFireTime = context.getTrigger().getPreviousFireTime();
    StartScanPayload payload = (StartScanPayload)context.getJobDetail().getJobDataMap().get(PAYLOAD);
    if (payload.isTimeLimited()) {
      final Date maxFireTime = new Date(previousFireTime.getTime() + payload.getDuration());
      if (new Date(now()).after(maxFireTime)) {
        isWithin = false;
      }
    }
    return isWithin;
  }

}
