package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scheduler.BlackoutJobPayload;
import com.belbeno.nexpose.scheduler.PauseKey;
import com.belbeno.nexpose.scheduler.PauseQueueCollection;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.scheduler.SchedulerServiceConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

/**
 * Stops a blackout period, resumes paused scans if no site/global blackouts are active and removes the quartz job
 * that triggered this job.
 */
public class BlackoutFinishJob implements Job {
  private PauseQueueCollection m_pauseQueueCollection;
  ScanService m_scanService;
  private Calendar m_clock;
  private SchedulerService m_schedulerService;

  /**
   * Set the scan service.
   *
   * @param scanService the scan service.
   */
  public void setScanService(ScanService scanService) {
    m_scanService = scanService;
  }


  /**
   * Set the pause queue collection.
   *
   * @param pauseQueueCollection the pause queue collection.
   */
  public void setPauseQueueCollection(PauseQueueCollection pauseQueueCollection) {
    m_pauseQueueCollection = pauseQueueCollection;
  }

  /**
   * Set the scheduler service.
   *
   * @param schedulerService the scheduler service.
   */
  public void setSchedulerService(SchedulerService schedulerService) {
    this.m_schedulerService = schedulerService;
  }

  /**
   * Set the clock.
   *
   * @param clock the clock.
   */
  public void setClock(Calendar clock) {
    this.m_clock = clock;
  }

  /**
   * Resumes all paused scans for the current site/global blackout if no other related blackouts are still active.
   * Removes the current blackout job in Quartz.
   *
   * @param jobExecutionContext contains the blackout data allowing the site or global blackout to be identified.
   * @throws JobExecutionException
   */
  @Override
  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

    // The "PAYLOAD" key must match the key BlackoutJob uses when it builds this job's data map in
    // scheduleFinishJob.
    BlackoutJobPayload payload = (BlackoutJobPayload) jobExecutionContext.getJobDetail().getJobDataMap().get
            ("PAYLOAD");
    SiloID siloID = payload.getSiloID();
    SiteID siteID = payload.getSiteID();
    // Drops the pause queue filled by the matching BlackoutJob. It is keyed by silo and the start
    // job key carried in the payload, and it is removed before the admin task runs, so it is gone
    // even if that task fails.
    m_pauseQueueCollection.remove(buildPauseKey(payload));
    final BlackoutJobPayload FINAL_PAYLOAD = payload;
    final SiloID FINAL_SILO_ID = siloID;
    final SiteID FINAL_SITE_ID = siteID;
    final JobExecutionContext FINAL_JOB_CONTEXT = jobExecutionContext;
    try {
      // All remaining work runs through an AdminSiloTask for the payload's silo.
      AdminSiloTask adminTask = new AdminSiloTask("run blackout finish job", FINAL_SILO_ID, () -> {
        // This finish job is removed by its own key first, so it is gone even if resuming fails. A
        // removal failure is only logged.
        removeQuartzBlackoutJob(FINAL_PAYLOAD, FINAL_JOB_CONTEXT, FINAL_SILO_ID, FINAL_SITE_ID);

        // A site ID of -1 marks a silo-wide blackout. Any other value limits resuming to that
        // site's scans.
        if (FINAL_SITE_ID.getID().intValue() == -1) {
          DEFAULT_LOGGER.info(LogUtils.format("Global blackout period ending. ",
                  LogUtils.forSilo(FINAL_SILO_ID)));

          // no point working with a list of scans if a silo blackout has been added again
          if (!m_schedulerService.checkForSiloBlackout(FINAL_SILO_ID)) {

            // Holds active or paused scans across all sites. It is empty if retrieval failed, in
            // which case nothing is resumed.
            List<BaseScan> scanList = getScans();
            for (BaseScan scan : scanList) {
              // checks for site blackout and does not resume site scan if found
              if (!m_schedulerService.checkForSiteBlackout(FINAL_SILO_ID, scan.getSiteID())) {
                // checks for paused scans that have a reason that is previous to being paused by this blackout. If found
                // those scans have their reasons changed and not delivered
                boolean within = isWithinScheduledTime(FINAL_SILO_ID, scan.getScanID(), scan.getScanType(), scan.getSiteID());
                // check this scan should be restarted
                if (scanShouldBeResumed(scan, within)) {
                  // Scans resume one at a time, and each resume is followed by a sleep of
                  // getPauseFollowingResume milliseconds.
                  doResume(FINAL_PAYLOAD, FINAL_SILO_ID, FINAL_SITE_ID, scan);
                }
              } else {
                // Scans held by an active site blackout are only logged, and only when their
                // reason is BLACKOUT_PAUSE.
                if (SchedulerServiceConstants.BLACKOUT_PAUSE.equals(getReason(scan.getScanID()))) {
                  DEFAULT_LOGGER.info(LogUtils.format("Scan not resuming as site blackout active.",
                          LogUtils.forSilo(FINAL_SILO_ID), LogUtils.forSite(FINAL_SITE_ID)));
                }
              }
            }
          } else {
            // Another silo blackout is active, so no scan is resumed. Matching scans are only
            // logged.
            logNonResumingScans(FINAL_SILO_ID, "Scan not resuming as another silo blackout active.");
          }
        } else {
          DEFAULT_LOGGER.info(LogUtils.format("Site blackout period ending. ",
                  LogUtils.forSilo(FINAL_SILO_ID), LogUtils.forSite(FINAL_SITE_ID)));

          // no point in working with a list of scans if a silo blackout has been added again
          if (!m_schedulerService.checkForSiloBlackout(FINAL_SILO_ID)) {
            // no point working with a list of scans if a site blackout has been added again
            if (!m_schedulerService.checkForSiteBlackout(FINAL_SILO_ID, FINAL_SITE_ID)) {
              // Only this site's scans are considered. An empty list results if retrieval failed.
              List<BaseScan> scanList = getScans(FINAL_SITE_ID);
              // checks that paused scans have a reason that is previous to being paused by this blackout. If found those scans have
              // their reasons changed and not delivered
              for (BaseScan scan : scanList) {
                // This call may relabel the pause reason to DURATION. After that,
                // scanShouldBeResumed is true only for manually resumed scans.
                boolean within = isWithinScheduledTime(FINAL_SILO_ID, scan.getScanID(), scan.getScanType(), scan.getSiteID());
                if (scanShouldBeResumed(scan, within)) {
                  doResume(FINAL_PAYLOAD, FINAL_SILO_ID, FINAL_SITE_ID, scan);
                }
              }

            } else {
              logNonResumingScans(FINAL_SILO_ID, FINAL_SITE_ID, "Scan not resuming as another site blackout active.");
            }
          } else {
            logNonResumingScans(FINAL_SILO_ID, FINAL_SITE_ID, "Scan not resuming as silo blackout active. ");
          }
        }

        return null;
      });
      adminTask.runSynchronously();
      DEFAULT_LOGGER.info(LogUtils.format("Tidy up triggers for stopped blackout period.",
              LogUtils.forSilo(FINAL_SILO_ID), LogUtils.forSite(FINAL_SITE_ID)));
    } catch (Throwable e) {
      DEFAULT_LOGGER.error(LogUtils.format("Exception when ending the blackout. ",
              LogUtils.forSilo(FINAL_SILO_ID), LogUtils.forSite(FINAL_SITE_ID)), e);
      // Wrapping in JobExecutionException reports the failure to Quartz. The pause queue has
      // already been removed by this point.
      throw new JobExecutionException(e);
    }

  }

  /**
   * Determines whether the current time is within the scheduled duration for a scheduled scan, or if the scan is
   * not ScanType.SCAN_TYPE_SCHEDULED.
   *
   * @param siloID
   * @param scanID
   * @param scanType
   * @param siteID
   * @return false when ScanType.SCAN_TYPE_SCHEDULED and not within scheduled time, true if within scheduled time or
   * when ScanType is not ScanType.SCAN_TYPE_SCHEDULED.
   * @throws SchedulerException
   */
  private boolean isWithinScheduledTime(SiloID siloID, ScanID scanID, ScanType scanType, SiteID siteID) throws SchedulerException {
    // The result is true for non-scheduled scans, for scans with no schedule, and for durations of
    // zero or less. It is false only when the schedule's window has passed.
    boolean result = false;

    if (scanType == ScanType.SCAN_TYPE_SCHEDULED) {

      ScanScheduleID schedID = m_scanService.getScheduledScanIDForScanID(scanID, siteID);

      if (schedID != null) {
        Date previousFireDate = m_schedulerService.getPreviousFireTimeForSchedule(siloID, schedID, siteID);
        long duration = m_schedulerService.getDurationForScanSchedule(siloID, schedID, siteID);
        // A duration of zero or less is treated as unlimited, so the scan stays eligible.
        if (duration > 0) {
          // The window is counted from the schedule's previous fire time. For example, a fire at
          // 10:00 with a duration of 7200000 ms ends at 12:00, so at 12:01 the scan is not
          // resumed.
          Date endDate = new Date(previousFireDate.getTime() + duration);
          // now() uses the injected clock when one is set.
          Date now = new Date(now());

          if (now.after(endDate)) {
            DEFAULT_LOGGER.info(LogUtils.format("Scan not resuming after blackout as the scan duration " +
                    "has passed.", LogUtils.forScan(scanID)));

            // Relabelling the reason from BLACKOUT_PAUSE to DURATION stops the blackout-pause
            // branch of scanShouldBeResumed from resuming this scan.
            if (SchedulerServiceConstants.BLACKOUT_PAUSE.equals(m_scanService.getScan(scanID).getReason())) {
              m_scanService.updateScheduledScanPauseReason(scanID, SchedulerServiceConstants.DURATION);
            }
          } else {
            result = true;
          }
        } else {
          result = true;
        }
      } else {
        result = true;
      }
    } else {
      result = true;
    }
    return result;
  }

  /**
   * Resumes either a scheduled scan or ad hoc/manual scan.
   *
   * @param payload the payload from the relating start job
   * @param siloID  flowing down the call stack
   * @param siteID  flowing down the call stack
   * @param scan    the scan to be resumed, needed to identify
   */
  private void doResume(BlackoutJobPayload payload, SiloID siloID, SiteID siteID, BaseScan scan) {
    // Every non-scheduled scan is resumed as SCAN_TYPE_ADHOC, whatever its own type.
    if (ScanType.SCAN_TYPE_SCHEDULED.equals(scan.getScanType()))
      resumeScheduledScan(siloID, siteID, scan, payload.getPauseFollowingResume());
    else
      resumeAdhocScan(ScanType.SCAN_TYPE_ADHOC, scan.getScanID(), siloID, siteID, payload.getPauseFollowingResume());
  }

  /**
   * Check manually resumed scheduled scans and those that have not run since a blackout, for that the scan
   * hasn't been manually resumed to force it to run during a blackout.
   *
   * @param scan
   * @param withinScheduledTime of the scan
   * @return true if the scan has been manually resumed or is paused with the reason of a previous blackout, false
   * if otherwise.
   */
  private boolean scanShouldBeResumed(BaseScan scan, boolean withinScheduledTime) {
    // A scan is resumed when it is inside its schedule and was paused by a blackout, or when it
    // was manually resumed regardless of schedule. The second lookup calls getScan directly, so
    // its failure propagates to execute instead of being logged here.
    return (withinScheduledTime && SchedulerServiceConstants.BLACKOUT_PAUSE.equals(getReason(scan.getScanID()))) ||
            SchedulerServiceConstants.SCHEDULED_SCAN_MANUALLY_RESUMED.equals(m_scanService.getScan(scan.getScanID()).getReason());
  }

  /**
   * Build a key from the related blackout start job to find private queue when stopping a blackout.
   *
   * @param payload the payload from the relating start job
   * @return the key to be used to find the queue stored in the collection.
   */
  private PauseKey buildPauseKey(BlackoutJobPayload payload) {
    // This must equal the key BlackoutJob.buildPauseKey built from the silo and the start job's
    // key.
    return new PauseKey(payload.getSiloID(), payload.getStartJobKey());
  }

  /**
   * Logs a message if there are scans are paused with the reason 'pause' at a higher scope blackout, will not be
   * resumed as long as the higher scope blackout persists.
   *
   * @param siloID
   * @param siteID
   * @param msg
   */
  private void logNonResumingScans(SiloID siloID, SiteID siteID, String msg) {
    List<BaseScan> scanList;

    // A null site ID widens the search to all active scans in the silo.
    if (siteID != null)
      scanList = getScans(siteID);
    else
      scanList = getScans();

    for (BaseScan scan : scanList) {
      if (SchedulerServiceConstants.BLACKOUT_PAUSE.equals(getReason(scan.getScanID()))) {
        // One line is logged per matching scan. The message carries only the silo.
        DEFAULT_LOGGER.info(LogUtils.format(msg, LogUtils.forSilo(siloID)));
      }
    }
  }

  /**
   * calls the logNonResumingScans with a null siteID.
   *
   * @param siloID
   * @param msg
   */
  private void logNonResumingScans(SiloID siloID, String msg) {
    logNonResumingScans(siloID, null, msg);
  }

  /**
   * Retrieves a List of BaseScan Objects from a specific site. (Specifically those active or paused)
   *
   * @param siteID
   * @return
   */
  private List<BaseScan> getScans(SiteID siteID) {
    List<BaseScan> returnList = new ArrayList<BaseScan>();
    try {
      // On any failure the empty list is returned, so callers resume and log nothing.
      returnList = m_scanService.getScans(siteID, true);
    } catch (Throwable throwable) {
      DEFAULT_LOGGER.error(LogUtils.format("Exception when resuming site scans - could not retrieve scan list. ")
              , throwable);
    }
    return returnList;
  }

  /**
   * Retrieves a List of BaseScan objects from across all Sites. (Specifically those active or paused)
   *
   * @return
   */
  private List<BaseScan> getScans() {
    Map<Integer, List<BaseScan>> activeScans = null;
    List<BaseScan> returnList = new ArrayList<BaseScan>();
    try {
      // On failure activeScans stays null and an empty list is returned.
      activeScans = m_scanService.getActiveScans();
    } catch (Throwable throwable) {
      DEFAULT_LOGGER.error(LogUtils.format("Exception when resuming silo scans - could not retrieve scan list. ")
              , throwable);
    }
    if (activeScans != null) {
      // The per-key lists are flattened into one list.
      for (Integer key : activeScans.keySet()) {
        for (int i = 0; i < activeScans.get(key).size(); i++) {
          returnList.add(activeScans.get(key).get(i));
        }
      }
    }
    return returnList;
  }


  /**
   * Re-activates a paused scheduled scan.
   *
   * @param siloID
   * @param siteID
   * @param scan
   * @param pauseMs
   */
  private void resumeScheduledScan(SiloID siloID, SiteID siteID, BaseScan scan, long pauseMs) {
    try {
      // The -1 check only changes the log message.
      if (siteID.getID().intValue() == -1) {
        DEFAULT_LOGGER.info(LogUtils.format("Paused scheduled scan is resuming after silo blackout " +
                        "period. ", LogUtils.forSilo(siloID), LogUtils.forScan(scan.getScanID())));
      } else {
        DEFAULT_LOGGER.info(LogUtils.format("Paused scheduled scan is resuming after site blackout period. ",
                LogUtils.forSilo(siloID), LogUtils.forSite(siteID), LogUtils.forScan(scan.getScanID())));
      }
      // With a scan template the scheduled-resume path is used. Without one, a plain resumeScan is
      // used.
      ScanTemplateID scanTemplateID = m_scanService.getScanTemplateUsingScanID(scan.getScanID());
      if (scanTemplateID != null)
        m_scanService.resumeScheduledScan(ScanType.SCAN_TYPE_SCHEDULED, new SiloScanID(siloID, (Long) scan.getScanID()
                .getID()), scanTemplateID);
      else
        m_scanService.resumeScan(ScanType.SCAN_TYPE_SCHEDULED, new SiloScanID(siloID, (Long) scan.getScanID()
                .getID()));
      // This spaces consecutive resumes. If the resume throws, the sleep is skipped. A negative
      // value makes Thread.sleep throw IllegalArgumentException, which is caught below.
      Thread.sleep(pauseMs);

    } catch (Throwable throwable) {
      // One scan's failure is logged and does not stop the caller's loop.
      DEFAULT_LOGGER.error(LogUtils.format("Exception when resuming scheduled scan. ",
              LogUtils.forScan(scan.getScanID())), throwable);
    }
  }


  /**
   * Re-activates a paused adhoc/manual scan.
   *
   * @param scanType
   * @param scanID
   * @param siloID
   * @param siteID
   * @param pauseMs
   */
  private void resumeAdhocScan(ScanType scanType, ScanID scanID, SiloID siloID, SiteID siteID, long pauseMs) {
    try {
      if (siteID.getID().intValue() == -1) {
        DEFAULT_LOGGER.info(LogUtils.format("Paused manual scan is resuming after silo blackout period. ",
                LogUtils.forSilo(siloID), LogUtils.forScan(scanID)));
      } else {
        DEFAULT_LOGGER.info(LogUtils.format("Paused manual scan is resuming after site blackout period. ",
                LogUtils.forSilo(siloID), LogUtils.forSite(siteID), LogUtils.forScan(scanID)));
      }

      m_scanService.resumeScan(scanType, scanID);
      Thread.sleep(pauseMs);

    } catch (Throwable throwable) {
      // One scan's failure is logged and does not stop the caller's loop.
      DEFAULT_LOGGER.error(LogUtils.format("Exception when resuming adhoc scan. ",
              LogUtils.forScan(scanID)), throwable);
    }
  }

  /**
   * Remove the blackout job from quartz
   *
   * @param payload
   * @param jobExecutionContext
   * @param siloID
   * @param siteID
   */
  private void removeQuartzBlackoutJob(BlackoutJobPayload payload, JobExecutionContext jobExecutionContext, SiloID siloID,
                                       SiteID siteID) {
    try {
      // The job removed is this finish job's own key, under the payload's silo.
      m_schedulerService.removeJob(payload.getSiloID(), jobExecutionContext.getJobDetail().getKey());
    } catch (SchedulerException e) {
      DEFAULT_LOGGER.error(LogUtils.format("Exception when removing the Quartz Blackout Job. ",
              LogUtils.forSilo(siloID), LogUtils.forSite(siteID)), e);
    }
  }

  /**
   * Helper method to retrieve the 'Reason' String from a BaseScan Object. Used to Determine whether or not to
   * reactivate paused scans (only those paused with the 'pause' reason).
   *
   * @param scanID the ScanID used to retrieve the BaseScan Object
   * @return the scan Reason String.
   */
  private String getReason(ScanID scanID) {
    String reason = "";
    try {
      // A failed lookup is logged, and the initial value is returned to the caller.
      reason = m_scanService.getScan(scanID).getReason();
    } catch (Throwable throwable) {
      DEFAULT_LOGGER.error(LogUtils.format("Exception when retrieving reason for scan pause - ",
              LogUtils.forScan(scanID)), throwable);

    }
    return reason;
  }

  /**
   * gets the current time in millis
   *
   * @return long representing the current time
   */
  private long now() {
    long now = System.currentTimeMillis();

    // A set clock overrides the system time.
    if (m_clock != null) {
      now = m_clock.getTimeInMillis();
    }
    return now;
  }
}
