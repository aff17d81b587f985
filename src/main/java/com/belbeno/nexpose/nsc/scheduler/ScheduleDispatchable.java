/*
 * Base for scheduled-scan tasks that start a scan through a subclass's dispatch() and then handle
 * what follows. run() reads the ScanJobPayload stored under PAYLOAD in the Quartz job data, calls
 * dispatch(), and acts only if a scan ID comes back. If the site has entered a blackout, it pauses
 * that scan at once. For a time-limited payload it either pauses the scan at once because
 * m_endTime has passed, or schedules a PauseScan Quartz job to fire at m_endTime. A failure to
 * schedule that job is exposed through isErrorRecorded(), next to a retry counter kept by
 * incrementRetry().
 */
package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.scheduler.SchedulerServiceConstants.DURATION_STOP;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.SimpleScheduleBuilder.simpleSchedule;
import static org.quartz.TriggerBuilder.newTrigger;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scheduler.ITaskDispatchable;
import com.belbeno.nexpose.scheduler.PauseScanPayload;
import com.belbeno.nexpose.scheduler.ScanJobPayload;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.scheduler.SchedulerServiceConstants;

import java.util.Date;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public abstract class ScheduleDispatchable implements ITaskDispatchable<ScanJobPayload, ScanID> {

  /**
   * Set true in schedulePauseJob when Quartz rejects the pause job; read through
   * isErrorRecorded().
   */
  protected boolean m_isErrorRecorded = false;
  private int retryCount = 0;
  private static final String PAYLOAD = "PAYLOAD";
  protected ScanService m_scanService;
  protected SchedulerService m_schedulerService;
  protected JobExecutionContext m_context;
  /**
   * End of the scan window; StartScan.calculateEndTime passes null for payloads that are not
   * time-limited, and run() uses it only when isTimeLimited() is true.
   */
  protected Date m_endTime;
  /**
   * Delegate behind isAfter, which schedulePauseJob uses to decide whether endTime has already
   * been reached.
   */
  private DateComparator m_dateComparator;
  protected static String ENGINE_IS_UNAVAILABLE = "Scan engine is offline or unavailable.";

  public ScheduleDispatchable(JobExecutionContext context, Date endTime, ScanService scanService, DateComparator dateComparator, SchedulerService schedulerService) {
    m_scanService = scanService;
    m_schedulerService = schedulerService;
    m_dateComparator = dateComparator;
    m_context = context;
    m_endTime = endTime;

  }

  @Override
  public abstract ScanID dispatch();

  @Override
  public void run() {
    // The payload is read before dispatch() so silo and site can be logged even when dispatch
    // returns null.
    ScanJobPayload payload = getPayload(m_context);
    ScanID scanID = dispatch();

    // A null scan ID means no scan was started, so neither the blackout pause nor the duration
    // pause applies.
    if (scanID == null) {
      DEFAULT_LOGGER.error(LogUtils.format("Scheduled task was unsuccessful. ", LogUtils.forSilo(payload.getSiloID()), LogUtils.forSite(payload.getSiteID())));
    } else {
      // Blackout is checked again after dispatch because it can begin while the scan request is
      // serviced. Both checks can run, so a scan paused for blackout in a time-limited window
      // still gets a pause job.
      if (m_schedulerService.checkForBlackout(payload.getSiloID(), payload.getSiteID())) {
        DEFAULT_LOGGER.info(LogUtils.format("Paused scan immediately because blackout has started after the scan request was serviced.", LogUtils.forSilo(payload.getSiloID()), LogUtils.forSite(payload.getSiteID()), LogUtils.forScan(scanID)));
        pauseScan(payload.getSiloID(), scanID, SchedulerServiceConstants.BLACKOUT_PAUSE);
      }
      if (payload.isTimeLimited()) {
        schedulePauseJob(m_context, payload.getSiloID(), payload.getSiteID(), scanID, m_endTime);
      }
    }
  }

  public boolean isErrorRecorded() {
    return m_isErrorRecorded;
  }

  public void incrementRetry() {
    retryCount++;
  }

  public int retryCount() {
    return retryCount;
  }


  /**
   * Example: with endTime 02:00, a run at 01:30 creates a trigger firing at 02:00, while a run at
   * 02:05 pauses the scan immediately with reason DURATION.
   */
  protected void schedulePauseJob(JobExecutionContext context, SiloID siloID, SiteID siteID, ScanID scanID, Date endTime) {
    if (isAfter(endTime)) {
      DEFAULT_LOGGER.info(LogUtils.format("Paused scan immediately because scan has hit max duration.", LogUtils.forSilo(siloID), LogUtils.forSite(siteID), LogUtils.forScan(scanID)));
      pauseScan(siloID, scanID, SchedulerServiceConstants.DURATION);
    } else {
      DEFAULT_LOGGER.info(LogUtils.format("Creating pause trigger for scheduled scan at " + endTime + ".", LogUtils.forSilo(siloID), LogUtils.forSite(siteID), LogUtils.forScan(scanID)));

      // Trigger and job names are the current trigger's and job's names with DURATION_STOP
      // appended, so each schedule maps to a single pause job key.
      Trigger trigger = buildPauseTrigger(context, endTime);
      JobDetail newJob = buildJob(context);
      // The job data still carries the start payload, so the PAYLOAD entry is overwritten with a
      // PauseScanPayload for the PauseScan job.
      newJob.getJobDataMap().put(PAYLOAD, new PauseScanPayload(siloID, siteID, scanID));

      try {
        // A pause job left under the same key is deleted first, because Quartz's scheduleJob fails
        // when a job with that key already exists.
        if (context.getScheduler().checkExists(newJob.getKey())) {
          DEFAULT_LOGGER.info(LogUtils.format("Removing duplicate duration trigger. ", LogUtils.forSilo(siloID), LogUtils.forSite(siteID)));
          context.getScheduler().deleteJob(newJob.getKey());
        }
        context.getScheduler().scheduleJob(newJob, trigger);
      } catch (SchedulerException e) {
        DEFAULT_LOGGER.error(LogUtils.format("Request to schedule pause job was unsuccessful. ", LogUtils.forSilo(siloID), LogUtils.forSite(siteID), LogUtils.forScan(scanID)), e);
        m_isErrorRecorded = true;
      }
    }
  }

  /**
   * Builds the schedule's job key with the schedule ID as name and the site ID as group. Only when
   * that key has no triggers left are the stored schedule details removed and the scan recorded as
   * ad hoc with its template and engine; otherwise nothing changes.
   */
  protected void updateAdhocScheduleDetails(SiloID siloID, SiteID siteID, ScanScheduleID scheduleID, ScanID scanID, ScanTemplateID scanTemplateID, EngineID engineID) throws SchedulerException {
    String schedulerKey = String.valueOf(scheduleID.getScheduleID());
    String siteGroup = ((Integer) siteID.getID()).toString();
    JobKey jobKey = new JobKey(schedulerKey, siteGroup);
    if (m_schedulerService.getTriggers(siloID, jobKey).size() == 0) {
      DEFAULT_LOGGER.info(LogUtils.format("Removing one time schedule details.", LogUtils.forSilo(siloID), LogUtils.forSite(siteID)));
      m_schedulerService.removeScheduledScanDetails(siteID, scheduleID);
      DEFAULT_LOGGER.info(LogUtils.format("Storing scan details for one time scheduled scan.", LogUtils.forSilo(siloID), LogUtils.forSite(siteID)));
      m_scanService.insertAdhocScanDetails(scanID, scanTemplateID, siteID, engineID);
    }
  }

  /**
   * The cast assumes the entry under PAYLOAD holds a ScanJobPayload.
   */
  protected ScanJobPayload getPayload(JobExecutionContext context) {
    return (ScanJobPayload) context.getJobDetail().getJobDataMap().get(PAYLOAD);
  }

  protected boolean isAfter(Date compareDate) {
    return m_dateComparator.isAfter(compareDate);
  }

  private Trigger buildPauseTrigger(JobExecutionContext context, Date endTime) {
    String pauseKey = context.getTrigger().getKey().getName();
    String pauseGroup = context.getTrigger().getKey().getGroup();
    // Fire-now misfire handling makes a pause whose time passed while the trigger could not fire
    // run as soon as Quartz detects the misfire, instead of being skipped.
    return newTrigger()
        .withIdentity(pauseKey + DURATION_STOP, pauseGroup + DURATION_STOP)
        .withSchedule(simpleSchedule().withMisfireHandlingInstructionFireNow())
        .startAt(endTime)
        .build();
  }

  JobDetail buildJob(JobExecutionContext context) {
    String jobKey = context.getJobDetail().getKey().getName();
    String jobGroup = context.getJobDetail().getKey().getGroup();

    // The job takes the current job's data map, whose PAYLOAD entry schedulePauseJob then
    // overwrites.
    return newJob(PauseScan.class)
        .withIdentity(jobKey + DURATION_STOP, jobGroup + DURATION_STOP)
        .setJobData(context.getJobDetail().getJobDataMap())
        .build();
  }

  /**
   * Pauses inside the silo's admin task and waits for the result. Any failure is logged with the
   * reason and not propagated, so run() and schedulePauseJob carry on.
   */
  private void pauseScan(SiloID siloID, ScanID scanID, String reason) {
    try {
    	new AdminSiloTask("StartScan.pauseScan", siloID, ()-> {
			m_scanService.pauseScan(scanID, reason);
			return null;
		}).runSynchronously();
    } catch (Throwable t) {
      DEFAULT_LOGGER.error(LogUtils.format("Scheduled scan could not be paused immediately. The scan was pausing for reason: {}.", LogUtils.forSilo(siloID), LogUtils.forScan(scanID)), reason, t);
      m_isErrorRecorded = false;
    }
  }

}
