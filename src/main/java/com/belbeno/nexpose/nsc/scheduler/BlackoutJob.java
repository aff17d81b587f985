package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scheduler.BlackoutJobPayload;
import com.belbeno.nexpose.scheduler.PauseKey;
import com.belbeno.nexpose.scheduler.PauseQueueCollection;
import com.belbeno.nexpose.scheduler.PauseScanPayload;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.scheduler.SchedulerServiceConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Starts a blackout period: pauses running scans and schedules the job that ends the blackout.
 */
public class BlackoutJob implements Job {

  /**
   * BlackoutFinishJob reads the same literal key, so the two must stay equal.
   */
  private static final String PAYLOAD = "PAYLOAD";

  private PauseQueueCollection m_pauseQueueCollection;
  private ScanService m_scanService;
  private SchedulerService m_schedulerService;
  Calendar m_clock;

  /**
   * Setter for the scan service
   *
   * @param scanService
   */
  public void setScanService(ScanService scanService) {
    this.m_scanService = scanService;
  }

  /**
   * Setter for the collection of queues.
   *
   * @param pauseQueueCollection
   */
  public void setPauseQueueCollection(PauseQueueCollection pauseQueueCollection) {
    this.m_pauseQueueCollection = pauseQueueCollection;
  }

  /**
   * Setter for the schedulerService
   *
   * @param schedulerService
   */
  public void setSchedulerService(SchedulerService schedulerService) {
    this.m_schedulerService = schedulerService;
  }

  /**
   * Setter for a clock
   *
   * @param clock
   */
  public void setClock(Calendar clock) {
    this.m_clock = clock;
  }

  /**
   * Initialises a blackout starting.
   *
   * @param jobExecutionContext contains the blackout information
   * @throws JobExecutionException
   */
  @Override
  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

    BlackoutJobPayload payload = (BlackoutJobPayload) jobExecutionContext.getJobDetail().getJobDataMap().get
            (PAYLOAD);
    SiloID siloID = payload.getSiloID();
    SiteID siteID = payload.getSiteID();

    // A misfired start outside its window does nothing at all. No finish job is scheduled and no
    // scan is paused.
    if (isWithinScheduledTime(jobExecutionContext)) {
      runJob(jobExecutionContext, payload, siloID, siteID);
    } else {
      DEFAULT_LOGGER.info("Handling misfired blackout job. The job is outside its duration period and has not been run.",
              LogUtils.forSilo(siloID), LogUtils.forSite(siteID));
    }

  }

  /**
   * Runs the job that puts a blackout into action
   *
   * @param jobExecutionContext
   * @param payload
   * @param siloID
   * @param siteID
   * @throws JobExecutionException
   */
  private void runJob(final JobExecutionContext jobExecutionContext, final BlackoutJobPayload payload, final SiloID siloID,
                      final SiteID siteID) throws JobExecutionException {
    try {
      AdminSiloTask adminTask = new AdminSiloTask("run blackout job", siloID, () -> {
        // The finish job is scheduled before any pausing, so it exists even if pausing fails.
        scheduleFinishJob(jobExecutionContext, payload, siloID);
        if (siteID.getID().intValue() == -1) {
          DEFAULT_LOGGER.info(LogUtils.format("Global blackout period starting. ",
                  LogUtils.forSilo(siloID)));
          pauseSiloScans(jobExecutionContext, siloID, siteID);
        } else {
          DEFAULT_LOGGER.info(LogUtils.format
                          ("Site blackout period starting.",
                                  LogUtils.forSilo(siloID),
                                  LogUtils.forSite(siteID))
          );
          pauseSiteScans(jobExecutionContext, siloID, siteID);
        }
        return null;
      });
      adminTask.runSynchronously();
    } catch (Throwable e) {
      DEFAULT_LOGGER.info(LogUtils.format("Exception starting a blackout. " + e.getLocalizedMessage(),
              LogUtils.forSilo(siloID), LogUtils.forSite(siteID)));
      // Quartz receives the failure. The finish job may already be scheduled by then.
      throw new JobExecutionException(e);
    }
  }

  /**
   * Pauses all running scans of the site.
   * Finds the blackout pause request queue from the private collection of queues.
   * Takes a snapshot of all scans and adds them to the queue.
   * When all scans are added to the queue, starts up another background thread to consume the queue whilst
   * this method continues.
   *
   * @param siloID
   * @param siteID
   * @throws IOException
   */
  private void pauseSiteScans(JobExecutionContext jobExecutionContext, SiloID siloID, SiteID siteID) throws IOException {
    // This is a snapshot, so scans started after this call are not queued.
    List<BaseScan> scanList = m_scanService.getScans(siteID, true);
    ScanType scanType;

    // loop to populate collection to work on
    for (BaseScan scan : scanList) {
      scanType = scan.getScanType();

      // only running scans are queued, import scans are excluded
      if (scan.getStatus() == 'U' &&
              (scanType != ScanType.SCAN_TYPE_IMPORT && scanType != ScanType.SCAN_TYPE_AGENT_IMPORT)) {
        // Requests go to the queue keyed by silo and this start job's key, the same queue
        // BlackoutFinishJob removes.
        queuePauseRequest(jobExecutionContext, siloID, siteID, scan);
      }
    }

    // pause the scans
    Executors.newSingleThreadExecutor().execute(
            new PauseJobDispatchable(m_scanService, m_pauseQueueCollection.get(buildPauseKey(siloID, jobExecutionContext)), m_schedulerService));
  }


  /**
   * Pauses all running scans.
   * Finds the blackout pause request queue from the private collection of queues.
   * Takes a snapshot of all scans and adds them to the queue.
   * When all scans are added to the queue, starts up another background thread to consume the queue whilst
   * this method continues.
   *
   * @param siloID
   * @param siteID
   * @throws IOException
   */
  private void pauseSiloScans(JobExecutionContext jobExecutionContext, SiloID siloID, SiteID siteID) throws IOException {
    List<BaseScan> scanList = getScans(m_scanService.getActiveScans());
    ScanType scanType;

    // loop to populate collection to work on
    for (BaseScan scan : scanList) {
      scanType = scan.getScanType();
      // only running scans are queued, import scans are excluded
      if (scan.getStatus() == 'U' &&
              (scanType != ScanType.SCAN_TYPE_IMPORT && scanType != ScanType.SCAN_TYPE_AGENT_IMPORT)) {
        queuePauseRequest(jobExecutionContext, siloID, siteID, scan);
      }
    }

    // Each call starts a new single-thread executor that drains this blackout's queue in the
    // background. The method returns without waiting for the pauses.
    Executors.newSingleThreadExecutor().execute(
            new PauseJobDispatchable(m_scanService, m_pauseQueueCollection.get(buildPauseKey(siloID, jobExecutionContext)), m_schedulerService));

  }

  /**
   * Adds a scan to the pause queue
   *
   * @param jobExecutionContext
   * @param siloID
   * @param siteID
   * @param scan
   */
  private void queuePauseRequest(JobExecutionContext jobExecutionContext, SiloID siloID, SiteID siteID, BaseScan scan) {
    DEFAULT_LOGGER.info(LogUtils.format("Running scan has been added to blackout pause request queue. ",
            LogUtils.forSilo(siloID), LogUtils.forSite(siteID)), LogUtils.forScan(scan.getScanID()));

    String reason = SchedulerServiceConstants.BLACKOUT_PAUSE;
    // Keeping the manually-resumed reason lets BlackoutFinishJob resume the scan even outside its
    // scheduled window.
    if (scheduledScanIsManuallyResumed(scan)) {
      reason = SchedulerServiceConstants.SCHEDULED_SCAN_MANUALLY_RESUMED;
    }

    PauseScanPayload payload = new PauseScanPayload(siloID, siteID, scan.getScanID(), reason);

    m_pauseQueueCollection.get(buildPauseKey(siloID, jobExecutionContext)).add(payload);
  }

  /**
   * Determines whether the scan is is classed as manually resumed
   * Scheduled scans paused by a blackout, should not be resumed if they have been manually resumed.
   *
   * @param scan
   * @return true if ScanType is manually resumed, false if otherwise
   */
  private boolean scheduledScanIsManuallyResumed(BaseScan scan) {
    // A null reason counts as not manually resumed.
    return (scan.getReason() != null) &&
            scan.getReason().equals(SchedulerServiceConstants.SCHEDULED_SCAN_MANUALLY_RESUMED);
  }

  /**
   * builds a list of the silo's scans by iterating over activescans retrieving
   * the lists. These are added to the list that is returned.
   *
   * @param activeScans the contents of which are added to the list that
   *                    is returned.
   */
  private List<BaseScan> getScans(Map<Integer, List<BaseScan>> activeScans) {
    List<BaseScan> siloScans = new ArrayList<BaseScan>();

    for (Integer key : activeScans.keySet()) {
      for (int i = 0; i < activeScans.get(key).size(); i++) {
        siloScans.add(activeScans.get(key).get(i));
      }
    }
    return siloScans;
  }


  /**
   * Builds a job and trigger to stop a blackout period starting.
   *
   * @param jobExecutionContext
   * @param payload
   * @param siloID
   * @throws SchedulerException
   */
  private void scheduleFinishJob(JobExecutionContext jobExecutionContext, BlackoutJobPayload payload, SiloID siloID) throws SchedulerException {
    String startTriggerName = jobExecutionContext.getTrigger().getKey().getName();
    String startTriggerGroup = jobExecutionContext.getTrigger().getKey().getGroup();
    String jobKeyName = jobExecutionContext.getJobDetail().getKey().getName();
    String jobKeyGroup = jobExecutionContext.getJobDetail().getKey().getGroup();
    // The end is counted from the start trigger's previous fire time. For example, a fire at 22:00
    // with a duration of 3600000 ms ends at 23:00.
    Date endTriggerDate = new Date(jobExecutionContext.getTrigger().getPreviousFireTime().getTime() + payload.getDuration());

    // The finish trigger is named after the start trigger plus BLACKOUT_END, in the same group. It
    // fires once, and if missed it fires as soon as the scheduler can.
    Trigger endTrigger = TriggerBuilder.newTrigger().withIdentity(startTriggerName + SchedulerServiceConstants.BLACKOUT_END, startTriggerGroup)
            .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                            .withMisfireHandlingInstructionFireNow()
            ).startAt(endTriggerDate)
            .build();

    JobDataMap finishJobMap = new JobDataMap();
    // The payload carries the start job key so the finish job can rebuild the pause key.
    finishJobMap.put(PAYLOAD, new BlackoutJobPayload(payload, jobExecutionContext.getJobDetail().getKey()));

    // The job name must differ from the start job's, hence the BLACKOUT_END suffix in the same
    // group.
    JobDetail endJob = JobBuilder.newJob(BlackoutFinishJob.class)
            .withIdentity(jobKeyName + SchedulerServiceConstants.BLACKOUT_END, jobKeyGroup).setJobData(finishJobMap)
            .build();

    m_schedulerService.scheduleJob(siloID, endJob, endTrigger);
    DEFAULT_LOGGER.info(LogUtils.format("Scheduled finish job."));


    // Only the first trigger of the start job is checked. A null next fire time means it will not
    // fire again.
    if (((Trigger) m_schedulerService.getTriggers(siloID, new JobKey(jobKeyName, jobKeyGroup)).get(0)).getNextFireTime() == null) {

      // The monitor payload is built without the start job key.
      BlackoutJobPayload monitorPayload = new BlackoutJobPayload(payload.getSiloID(), payload.getSiteID(),
              payload.getDuration(), payload.getTimezoneID());

      JobDataMap monitorJobMap = new JobDataMap();
      monitorJobMap.put(PAYLOAD, monitorPayload);

      String jobDetailGroup = SchedulerServiceConstants.BLACKOUT_SILO_MONITOR;
      // Silo-wide blackouts, where the site ID string is "-1", use the silo monitor group. Sites
      // prefix their ID to the site monitor group.
      if (!payload.getSiteID().toString().equals("-1")) {
        jobDetailGroup = payload.getSiteID() + SchedulerServiceConstants.BLACKOUT_SITE_MONITOR;
      }

      // The monitor reuses the start trigger and job names but in a monitor group, so its keys do
      // not clash with the start job's.
      Trigger monitorTrigger = TriggerBuilder.newTrigger().withIdentity(startTriggerName, jobDetailGroup).withSchedule(SimpleScheduleBuilder.simpleSchedule()
              .withMisfireHandlingInstructionFireNow()).startAt(endTriggerDate).build();

      JobDetail monitorJob = JobBuilder.newJob(BlackoutMonitorJob.class)
              .withIdentity(jobKeyName, jobDetailGroup).setJobData(monitorJobMap)
              .build();


      m_schedulerService.scheduleJob(siloID, monitorJob, monitorTrigger);
      DEFAULT_LOGGER.info(LogUtils.format("Scheduled monitor job."));
    }
  }


  /**
   * Builds a key using values in the supplied arguments
   * The key will be used to retrieve a queue which is stored in the collection of queues
   *
   * @param siloID
   * @param jobExecutionContext
   * @return
   */
  private PauseKey buildPauseKey(SiloID siloID, JobExecutionContext jobExecutionContext) {
    // BlackoutFinishJob builds the same key from the payload's start job key.
    return new PauseKey(siloID, jobExecutionContext.getJobDetail().getKey());
  }

  /**
   * Determines whether the current time is within the scheduled duration of the blackout.
   *
   * @param jobExecutionContext
   * @return false when the job is outside the scheduled time and shouldn't be run.
   * True if the current time is within the scheduled time.
   */
  private boolean isWithinScheduledTime(JobExecutionContext jobExecutionContext) {
    boolean result = true;
    Date previousFireTime = jobExecutionContext.getTrigger().getPreviousFireTime();
    BlackoutJobPayload payload = (BlackoutJobPayload) jobExecutionContext.getJobDetail().getJobDataMap().get(PAYLOAD);

    // For example, a fire at 09:00 with a duration of 1800000 ms ends at 09:30, and running any
    // later returns false.
    Date calculatedEndTime = new Date(previousFireTime.getTime() + payload.getDuration());

    Date now = now();

    // after is strict, so running exactly at the end time still counts as within.
    if (now.after(calculatedEndTime)) {
      result = false;
    }
    return result;
  }

  /**
   * returns the current time from the clock
   *
   * @return Date
   */
  private Date now() {
    long now = System.currentTimeMillis();

    if (m_clock != null) {
      now = m_clock.getTimeInMillis();
    }
    Date date = new Date();
    date.setTime(now);
    return date;
  }

}
