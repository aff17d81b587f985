package com.belbeno.nexpose.scheduler;

import static com.belbeno.contracts.Contracts.nonNullValue;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.logging.LogMessageBuilder.log;
import static com.belbeno.multitenant.silo.SiloID.siloIDContext;
import static com.belbeno.nexpose.log.LogUtils.forSilo;
import static com.belbeno.nexpose.log.LogUtils.forSite;
import static com.belbeno.nexpose.log.LogUtils.forUser;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.scheduler.Scheduler.SCHEDULE_DATE_FORMAT;
import static com.belbeno.util.ObjectUtils.equalsOrNull;
import static com.belbeno.util.TimeUtils.hms;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.BlackoutRepeater;
import com.belbeno.nexpose.scan.CalendarBlackoutRepeater;
import com.belbeno.nexpose.scan.CalendarScanRepeater;
import com.belbeno.nexpose.scan.ScanConfigRepository;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepeaterType;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.AbstractQuartzTrigger;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.DailyRepeater;
import com.belbeno.scheduler.DailyTrigger;
import com.belbeno.scheduler.HourlyRepeater;
import com.belbeno.scheduler.HourlyTrigger;
import com.belbeno.scheduler.MonthlyDateTrigger;
import com.belbeno.scheduler.MonthlyDayTrigger;
import com.belbeno.scheduler.MonthlyRepeater;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.RepeaterConverter;
import com.belbeno.scheduler.Schedule;
import com.belbeno.scheduler.SiloSchedule;
import com.belbeno.scheduler.TimezoneAgnosticRepeaterComparator;
import com.belbeno.scheduler.WeeklyRepeater;
import com.belbeno.scheduler.WeeklyTrigger;
import com.belbeno.util.SortedList;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.springframework.util.CollectionUtils;

/**
 * Facade over one Quartz scheduler per silo, taken from m_pooledScheduler. Each scan schedule is a
 * durable job with name = schedule ID and group = site ID, and its payload is stored under
 * "PAYLOAD". Site blackouts use the group siteID + SITE_BLACKOUT and silo blackouts use
 * SILO_BLACKOUT; in both, the job name is the blackout ID. A job named blackoutID + BLACKOUT_END
 * in a blackout group marks a blackout that is running now. Monitor jobs live in the *_MONITOR
 * groups, and scan duration stop jobs in siteID + DURATION_STOP.
 */
public class SchedulerService {
  private static final String BLACKOUT_COLUMN_FORMAT = "| %-70s | %-8s | %-22s | %-12s | %-60s |%n";
  private static final String BLACKOUT_ROW_HEADER = "+------------------------------------------------------------------------+----------+------------------------+--------------+--------------------------------------------------------------+\n";
  private PooledScheduler m_pooledScheduler;
  private ScanConfigRepository m_scanConfigRepository;
  private SchedulerJobRegistry m_schedulerJobRegistry;
  private ScanTemplateService m_scanTemplateService;
  private IAssetGroupService m_assetGroupService;
  private AssetService m_assetService;
  private UserService m_userService;
  private IRequestUserProvider m_requestUserProvider;
  private SiteService m_siteService;
  /**
   * The map is static, so every SchedulerService instance shares the same brokers per silo.
   */
  private static Map<SiloID, QueueBroker> m_queueBrokers = new ConcurrentHashMap<>();

  public SchedulerService() {
  }

  public SchedulerService(PooledScheduler pooledScheduler) {
    this.m_pooledScheduler = pooledScheduler;
  }

  /**
   * build() wires only the repository, registry, template, asset group, asset and site services.
   * The user service and request user provider must be set separately before scheduling, reading
   * silo schedules or reading silo blackouts.
   */
  public static SchedulerService build() {
    return build(new PooledScheduler());
  }

  @Deprecated
  public static SchedulerService build(PooledScheduler pooledScheduler) {
    SchedulerService service = new SchedulerService(pooledScheduler);
    service.setScanConfigRepository(NexsharedAvoidUsingMeBeanProvider.getScanConfigRepository());
    service.setSchedulerJobRegistry(NexsharedAvoidUsingMeBeanProvider.getSchedulerJobRegistry());
    service.setScanTemplateService(NexsharedAvoidUsingMeBeanProvider.getScanTemplateService());
    service.setAssetGroupService(NexsharedAvoidUsingMeBeanProvider.getAssetGroupService());
    service.setAssetService(NexsharedAvoidUsingMeBeanProvider.getAssetService());
    service.setSiteService(NexsharedAvoidUsingMeBeanProvider.getSiteService());
    return service;
  }

  public void setSiteService(SiteService siteServiceInstance) {
    m_siteService = nonNullValue(siteServiceInstance, "The siteService parameter cannot be null.");
  }

  public void setScanConfigRepository(ScanConfigRepository scanConfigRepository) {
    m_scanConfigRepository = nonNullValue(scanConfigRepository, "The scanConfigRepository parameter cannot be null.");
  }

  public void setSchedulerJobRegistry(SchedulerJobRegistry schedulerJobRegistry) {
    m_schedulerJobRegistry = nonNullValue(schedulerJobRegistry, "The schedulerJobRegistry parameter cannot be null.");
  }

  public void setPooledScheduler(PooledScheduler pooledScheduler) {
    this.m_pooledScheduler = pooledScheduler;
  }

  public void setScanTemplateService(ScanTemplateService instance) {
    this.m_scanTemplateService = instance;
  }

  public void setUserService(UserService userService) {
    m_userService = nonNullValue(userService, "user service");
  }

  public void setRequestUserProvider(IRequestUserProvider requestUserProvider) {
    m_requestUserProvider = nonNullValue(requestUserProvider, "request user provider");
  }

  public void setAssetGroupService(IAssetGroupService assetGroupService) {
    m_assetGroupService = nonNullValue(assetGroupService, "The assetGroupService parameter cannot be null.");
  }

  public void setAssetService(AssetService assetService) {
    m_assetService = nonNullValue(assetService, "The assetService parameter cannot be null.");
  }

  /**
   * @param siloID The Silo ID for which to get the scheduler.
   * @return The {@link Scheduler} instance
   */
  public Scheduler getScheduler(SiloID siloID) {
    nonNullValue(siloID, "siloID cannot be null");
    return m_pooledScheduler.lookup(siloID);
  }

  /**
   * Creates the scheduler and the queue broker for the Silo.
   *
   * @param siloID SiloID
   */
  public void initializeScheduler(SiloID siloID) {
    nonNullValue(siloID, "siloID cannot be null");
    try {
      m_pooledScheduler.create(siloID);
      // The broker is only registered if the scheduler was created. After a failure, which is only
      // logged, getQueueBrokerFor returns null for this silo.
      m_queueBrokers.put(siloID, new QueueBroker());
    } catch (Throwable e) {
      DEFAULT_LOGGER.error(format("Scheduler start failed.", forSilo(siloID)), e);
    }
  }

  /**
   * The queue broker for the given Silo.
   *
   * @param siloID The Silo ID of the queue broker.
   * @return The QueueBroker instance.
   */
  public QueueBroker getQueueBrokerFor(SiloID siloID) {
    return m_queueBrokers.get(siloID);
  }

  public void removeJob(SiloID siloID, JobKey jobKey) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(jobKey, "jobKey cannot be null");
    m_pooledScheduler.lookup(siloID)
        .deleteJob(jobKey);
  }

  /**
   * @param siloID The siloID of the scheduler to remove.
   */
  public void removeScheduler(SiloID siloID) {
    nonNullValue(siloID, "siloID cannot be null");
    m_pooledScheduler.remove(siloID);
  }

  /**
   * @throws SchedulerException If shutting down the scheduler fails.
   */
  public void shutdownAllSchedulers() throws SchedulerException {
    m_pooledScheduler.shutdown();
    // Brokers are shut down after the schedulers and stay in the map.
    for (QueueBroker qb : m_queueBrokers.values()) {
      qb.shutdown();
    }
  }

  public void createAdHocScanSchedule(SiteConfig siteConfig, ScanRepeater scanRepeater, ScanTargets hosts) throws SchedulerException {
    try {
      Schedule existingSchedule = getSiteSchedule(siteConfig.getSiloID(), siteConfig.getSiteID());
      // The existing schedule is cloned so it stays the baseline for the diff in
      // updateSiteScanSchedules. The hosts are set on the caller's repeater itself.
      Schedule newSchedule = (Schedule) existingSchedule.clone();
      scanRepeater.setHosts(hosts);
      newSchedule.addRepeater(scanRepeater);
      updateSiteScanSchedules(newSchedule, existingSchedule, siteConfig, hosts);
    } catch (SQLException | CloneNotSupportedException e) {
      throw new SchedulerException(e);
    }
  }

  public void updateSiteScanSchedules(Schedule newSchedule, Schedule existingSchedule, SiteConfig siteConfig, ScanTargets scanTargets) throws SchedulerException, SQLException {
    nonNullValue(siteConfig, "siteConfig cannot be null");
    nonNullValue(newSchedule, "schedule cannot be null");
    nonNullValue(existingSchedule, "oldSchedule cannot be null");

    List<Repeater> schedulesToAdd = getChangedOrNewAdHocSchedules(newSchedule, existingSchedule);
    // Ad hoc schedules are numbered the same way, after the last stored schedule ID of the site.
    int newScheduleID = m_scanConfigRepository.getLastScheduleID(siteConfig.getSiteID()) + 1;

    scheduleNewAdHocJobsToQuartz(schedulesToAdd, newScheduleID, newSchedule, siteConfig, scanTargets);
  }

  /**
   * Create Schedules
   * Schedules every repeater of the site config's schedule in Quartz, starting with schedule ID 1.
   *
   * @param siteConfig The SiteConfig for the site for which to create the schedules.
   * @throws SchedulerException
   */
  public void createSiteScanSchedules(SiteConfig siteConfig) throws SchedulerException {
    nonNullValue(siteConfig, "siteConfig cannot be null");

    Schedule schedule = siteConfig.getScanConfig()
        .schedule();
    List<Repeater> schedulesToAdd = Lists.newArrayList(schedule.getRepeaters());

    // Numbering starts at 1 because this path builds every repeater of the site. If a key already
    // exists, scheduleJob(SiloID, JobDetail, Trigger) replaces that job and its triggers instead
    // of failing.
    int newScheduleID = 1;

    scheduleNewJobsToQuartz(schedulesToAdd, newScheduleID, siteConfig);
  }

  /**
   * Create Schedules
   * Schedules every repeater of the given schedule in Quartz, starting with schedule ID 1. Disabled repeaters are paused.
   *
   * @throws SchedulerException
   */
  public void createSiteScanSchedules(SiteID siteID, String siteName, Schedule schedule, SiloID siloID) throws SchedulerException {
    int id = 1;

    ScanScheduleID newScheduleID = new ScanScheduleID(id);

    List<Repeater> schedulesToAdd = Lists.newArrayList(schedule.getRepeaters());
    try {
      for (Repeater repeater : schedulesToAdd) {
        ScanRepeater scanRepeater = (ScanRepeater) repeater;
        // A disabled repeater still gets a job and a scheduled-scan row, and only its trigger is
        // paused. It stays listed and can be re-enabled. getSiteSchedule reports a paused trigger
        // as a disabled repeater.
        if (repeater.isEnabled()) {
          scheduleJob(scanRepeater, newScheduleID, siloID, siteID, siteName);
        } else {
          scheduleJob(scanRepeater, newScheduleID, siloID, siteID, siteName);
          pauseJob(newScheduleID, siteID, siloID);
        }
        id++;
        newScheduleID = new ScanScheduleID(id);
      }
    } catch (SchedulerException | SiteRepositoryException e) {
      throw new SchedulerException(e);
    }
  }

  /**
   * Update Schedules
   * If an update occurs on a site config and a schedule is different from the quartz trigger or has been removed from the config it will be reflected in quartz.
   *
   * @param siteConfig The SiteConfig for the site for which to update the schedules.
   * @param oldSiteConfig The old SiteConfig that contains the old schedules that must be removed.
   * @throws SchedulerException
   */
  public void updateSiteScanSchedules(SiteConfig siteConfig, SiteConfig oldSiteConfig) throws SchedulerException {
    nonNullValue(siteConfig, "siteConfig cannot be null");
    nonNullValue(oldSiteConfig, "oldSiteConfig cannot be null");

    //Adding schedules
    Schedule schedule = siteConfig.getScanConfig()
        .schedule();
    Schedule oldSchedule = oldSiteConfig.getScanConfig()
        .schedule();
    List<Repeater> schedulesToAdd = getChangedOrNewSchedules(schedule, oldSchedule);

    //Removing schedules
    List<Repeater> schedulesToRemove = getSchedulesToRemove(schedule, oldSchedule);
    // Removal runs before the last schedule ID is read. The deleted schedules' Quartz jobs,
    // duration jobs and scheduled-scan rows are already gone when new IDs are handed out.
    deleteOldJobsFromQuartz(schedulesToRemove, siteConfig.getSiloID(), siteConfig.getSiteID());

    // New schedules are numbered after the highest ID in the repository, so they get job keys no
    // existing schedule of the site uses. For example, if the last ID is 3, two added repeaters
    // become schedules 4 and 5.
    int newScheduleID = m_scanConfigRepository.getLastScheduleID(siteConfig.getSiteID()) + 1;

    scheduleNewJobsToQuartz(schedulesToAdd, newScheduleID, siteConfig);
  }

  public Schedule getSiteSchedule(SiloID siloID, SiteID siteID) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");

    Schedule schedule = new Schedule();
    ScanRepeater adhocRepeater;
    JobDetail jobDetails;
    StartScanPayload payload;
    Set<JobKey> jobKeys = getJobKeys(siteID, siloID);

    for (JobKey key : jobKeys) {
      try {
        jobDetails = getJobDetail(siloID, key);
        // A job removed after the keys were listed has no detail; it is skipped so the rest of the
        // schedule can still be read.
        if (jobDetails == null) {
          continue;
        }
        payload = (StartScanPayload) jobDetails.getJobDataMap()
            .get("PAYLOAD");
        Trigger trigger = null;
        if (!CollectionUtils.isEmpty(getTriggers(siloID, key))) {
          trigger = getTriggers(siloID, key).get(0);
        }
        if (trigger == null) {
          continue;
        }
        // The trigger key is rebuilt from the job name and the site ID as group, matching how
        // convertRepeater names a scan job's trigger. If no such trigger exists, Quartz reports
        // state NONE, which reads as not paused.
        boolean status = isPausedTrigger(siloID, new TriggerKey(key.getName(), String.valueOf(siteID)));
        // A SimpleTriggerImpl marks a one-off (ad hoc) schedule; everything else is a recurring
        // AbstractQuartzTrigger. The two are rebuilt into ScanRepeaters differently.
        if (trigger instanceof SimpleTriggerImpl) {
          adhocRepeater = getAdhocScanRepeater(siteID, key, payload, trigger, status, siloID);
          schedule.addRepeater(adhocRepeater);
        } else {
          ScanRepeater staticRepeater = getScanRepeater(siteID, key, payload, trigger, status);
          schedule.addRepeater(staticRepeater);
        }
      } catch (SQLException | DataStoreException | InvalidAddressException e) {
        throw new SchedulerException(e);
      }
    }
    return schedule;
  }

  public SiloSchedule getSiloSchedule(SiloID siloID, UserID userID) throws SchedulerException {

    Schedule schedule = new Schedule();
    Blackout siteBlackoutMonitor = new Blackout();
    Blackout globalBlackoutMonitor = new Blackout();
    CalendarScanRepeater scanRepeater;
    JobDetail jobDetails;

    List<? extends Trigger> triggerList;
    CalendarBlackoutRepeater blackoutRepeaterSite;
    Set<JobKey> jobKeys = m_pooledScheduler.lookup(siloID)
        .getJobKeys(GroupMatcher.anyJobGroup());
    Collection<Site> siteList = m_siteService.getAllSites();
    // Only sites assigned to this user are shown. A site missing from getAllSites has no "siteID"
    // entry, and contains(null) then filters its jobs out as well.
    Collection<Integer> userSiteIDs = m_userService.getSites(userID)
        .stream()
        .map(TypeSafeID::getID)
        .collect(Collectors.toList());

    for (JobKey key : jobKeys) {
      jobDetails = getJobDetail(siloID, key);
      if (jobDetails == null) {
        continue;
      }
      triggerList = getTriggers(siloID, key);
      if (triggerList.size() <= 0) {
        continue;
      }
      Trigger trigger = triggerList.get(0);
      // The payload type decides whether a job is a scan or a blackout. Jobs with any other
      // payload are left out of the calendar.
      if (jobDetails.getJobDataMap()
          .get("PAYLOAD") instanceof StartScanPayload) {
        try {
          StartScanPayload payload = (StartScanPayload) jobDetails.getJobDataMap()
              .get("PAYLOAD");

          Map<String, Object> siteInformation = new HashMap<>();
          siteList.forEach(site -> {
            if (((Integer) site
                .getID()
                .getID()).equals(payload
                .getSiteID()
                .getID())) {
              siteInformation.put("siteName", site.getName());
              siteInformation.put("siteID", site
                  .getID()
                  .getID());
            }
          });

          String siteName =
              siteInformation.get("siteName") != null ? siteInformation
                  .get("siteName")
                  .toString() :
                  null;

          scanRepeater = createScanRepeater(siloID, payload, trigger, siteName);
          // Disabled (paused) scans are left out of the calendar. A failure on one job is logged
          // in the catch below and does not hide the others.
          if (scanRepeater == null || !scanRepeater.isEnabled() || !userSiteIDs.contains(siteInformation.get("siteID"))) {
            continue;
          }
          schedule.addRepeater(scanRepeater);

        } catch (Exception e) {
          DEFAULT_LOGGER.warn(log("[Job Key Group: " + trigger
              .getJobKey()
              .getGroup() + "] [Job Key Name: " + trigger
              .getJobKey()
              .getName() + "] Failed retrieving a scan schedule for the calendar.").with(siloIDContext(siloID)), e);
        }
      } else if (jobDetails.getJobDataMap()
          .get("PAYLOAD") instanceof BlackoutJobPayload) {
        BlackoutJobPayload payload = (BlackoutJobPayload) jobDetails.getJobDataMap()
            .get("PAYLOAD");
        if (key
            .getGroup()
            .contains(SchedulerServiceConstants.SITE_BLACKOUT)) {
          try {
            // Only start jobs are listed. The BLACKOUT_END job of a running blackout would
            // otherwise show the same blackout twice.
            if (!key
                .getName()
                .contains(SchedulerServiceConstants.BLACKOUT_END)) {

              Map<String, Object> siteInformation = new HashMap<>();
              siteList.forEach(site -> {
                if (((Integer) site
                    .getID()
                    .getID()).equals(payload
                    .getSiteID()
                    .getID())) {
                  siteInformation.put("siteName", site.getName());
                  siteInformation.put("siteID", site
                      .getID()
                      .getID());
                }
              });

              String siteName =
                  siteInformation.get("siteName") != null ? siteInformation
                      .get("siteName")
                      .toString() :
                      null;

              blackoutRepeaterSite = createBlackoutRepeater(siloID, payload, trigger, siteName);

              if (blackoutRepeaterSite == null || !blackoutRepeaterSite.isEnabled() || !userSiteIDs.contains(siteInformation.get("siteID"))) {
                continue;
              }
              siteBlackoutMonitor.addRepeater(blackoutRepeaterSite);
            }
          } catch (Exception e) {
            DEFAULT_LOGGER.warn(log("[Job Key Group: " + trigger
                .getJobKey()
                .getGroup() + "] [Job Key Name: " + trigger
                .getJobKey()
                .getName() + "] Failed retrieving a site blackout for the calendar.").with(siloIDContext(siloID)), e);
          }
        } else {
          try {
            if (!key
                .getName()
                .contains(SchedulerServiceConstants.BLACKOUT_END)) {
              // Global blackouts are not filtered by site access. Only paused ones are dropped.
              BlackoutRepeater blackoutRepeater = getBlackoutRepeater(payload, trigger);
              boolean status = isPausedTrigger(siloID, trigger.getKey());
              if (blackoutRepeater != null && !status) {
                blackoutRepeater.setEnabled(true);
                globalBlackoutMonitor.addRepeater(blackoutRepeater);
              }
            }
          } catch (Exception e) {
            DEFAULT_LOGGER.warn(log("[Job Key Group: " + trigger
                .getJobKey()
                .getGroup() + "] [Job Key Name: " + trigger
                .getJobKey()
                .getName() + "] Failed retrieving a global blackout for the calendar.").with(siloIDContext(siloID)), e);
          }
        }
      }
    }

    return new SiloSchedule(schedule, siteBlackoutMonitor, globalBlackoutMonitor);
  }

  public void removeSiteSchedules(SiteID siteID, SiloID siloID) throws SchedulerException {
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    removeSiteSchedules(siteID, scheduler);
    m_siteService.removeScheduledScanDetails(siteID);
  }

  /**
   * Remove all associated jobs for a site.
   *
   * @param siloID The Silo ID for the site that will have its jobs removed.
   * @param siteID The Site ID for the site that will have its jobs removed.
   * @throws SchedulerException
   */
  public void removeSiteJobs(SiloID siloID, SiteID siteID) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      return;
    }
    removeSiteSchedules(siteID, scheduler);
    Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID.toString() + SchedulerServiceConstants.SITE_BLACKOUT));
    for (JobKey key : jobKeys) {
      scheduler.deleteJob(key);
    }
    jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID.toString() + SchedulerServiceConstants.BLACKOUT_SITE_MONITOR));
    for (JobKey key : jobKeys) {
      scheduler.deleteJob(key);
    }
  }

  /**
   * Schedules the Job using the ScanRepeater and ScanScheduleID
   *
   * @param scanRepeater The ScanRepeater to convert into a Quartz trigger.
   * @param scanScheduleID The ScanScheduleID of the Job.
   * @param siloID The SiloID of the site for which this scan is scheduled.
   * @param siteConfig The SiteConfig of the site for which this scan is scheduled.
   * @throws SchedulerException
   * @throws SiteRepositoryException
   */
  public void scheduleJob(ScanRepeater scanRepeater, ScanScheduleID scanScheduleID, SiloID siloID, SiteConfig siteConfig) throws SchedulerException, SiteRepositoryException {
    nonNullValue(scanRepeater, "repeater cannot be null");
    nonNullValue(scanScheduleID, "scheduleID cannot be null");
    nonNullValue(siloID, "siloID cannot be null");
    JobDetail jobDetails;

    SiteID siteID = siteConfig.getSiteID();

    JobKey jobKey = new JobKey(scanScheduleID.toString(), siteID.toString());

    Trigger trigger = convertRepeater(jobKey, scanRepeater.getRepeater());

    JobDataMap map = new JobDataMap();
    map.put("PAYLOAD", buildScanJobContext(siloID, siteConfig.getName(), scanScheduleID, siteID, scanRepeater));
    jobDetails = JobBuilder.newJob(m_schedulerJobRegistry.getJobClass(JobTypes.START_SCAN.toString()))
        .storeDurably(true)
        .withIdentity(jobKey)
        .setJobData(map)
        .build();

    scheduleJob(siloID, jobDetails, trigger);

    ScanID scanID = new ScanID(-1L);
    ScanTemplateID scanTemplateID = new ScanTemplateID(scanRepeater.getTemplate());
    // The scheduled-scan row is written only after the Quartz job exists. If this insert fails,
    // the job stays in Quartz. It needs a request user from m_requestUserProvider, which build()
    // does not set.
    m_scanConfigRepository.insertScheduledScanDetails(siloID,
        scanScheduleID,
        siteID,
        scanTemplateID,
        scanID,
        scanRepeater.getTimezoneID(),
        scanRepeater.getScanName(),
        scanRepeater.getEngine(),
        m_requestUserProvider
            .getUser()
            .getUserName());
  }

  /**
   * Schedules the AdHoc Job using the ScanRepeater and ScanScheduleID
   *
   * @param schedule The Schedule which contains the ScanRepeater to convert into a Quartz trigger.
   * @param scanRepeater The ScanRepeater to schedule.
   * @param scanScheduleID The ScanScheduleID of the Job.
   * @param scanTargets The targets that need to be scanned.
   * @param siteConfig The SiteConfig of the site containing the AdHoc schedule that will be scheduled in Quartz.
   * @throws SchedulerException
   * @throws SiteRepositoryException
   */
  public void scheduleAdHocJob(Schedule schedule, ScanRepeater scanRepeater, ScanScheduleID scanScheduleID, ScanTargets scanTargets, SiteConfig siteConfig) throws SchedulerException, SiteRepositoryException {
    nonNullValue(schedule, "schedule cannot be null");
    nonNullValue(scanRepeater, "repeater cannot be null");
    nonNullValue(scanScheduleID, "scheduleID cannot be null");
    nonNullValue(scanTargets, "hosts cannot be null");
    JobDetail jobDetails;

    SiteID siteID = siteConfig.getSiteID();

    JobKey jobKey = new JobKey(scanScheduleID.toString(), siteID.toString());

    Trigger trigger = convertRepeater(jobKey, scanRepeater.getRepeater());

    // The clash check runs against the whole schedule, existing repeaters included, and before
    // anything reaches Quartz or the repository. A clash leaves both untouched.
    throwIfSchedulesClash(schedule, siteID);

    JobDataMap map = new JobDataMap();
    StartScanPayload payload = new StartScanPayload(siteConfig.getName(), scanScheduleID, siteConfig.getSiloID(), siteID, scanRepeater.getMaxExecutionMS(), scanTargets);
    map.put("PAYLOAD", payload);
    jobDetails = JobBuilder.newJob(m_schedulerJobRegistry.getJobClass(JobTypes.START_ADHOC_SCAN.toString()))
        .storeDurably(true)
        .withIdentity(jobKey)
        .setJobData(map)
        .build();

    scheduleJob(siteConfig.getSiloID(), jobDetails, trigger);

    ScanID scanID = new ScanID(-1L);
    ScanTemplateID scanTemplateID = new ScanTemplateID(scanRepeater.getTemplate());
    // Ad hoc schedules record the JVM default timezone, not the repeater's.
    TimezoneID timezoneID = new TimezoneID(TimeZone.getDefault()
        .getID());
    m_scanConfigRepository.insertScheduledScanDetails(siteConfig.getSiloID(),
        scanScheduleID,
        siteID,
        scanTemplateID,
        scanID,
        timezoneID,
        scanRepeater.getScanName(),
        scanRepeater.getEngine(),
        m_requestUserProvider
            .getUser()
            .getUserName());
    DEFAULT_LOGGER.info(format("Sub schedule saved.", forSilo(siteConfig.getSiloID()), forSite(siteID)));
  }

  /**
   * Pause a job's trigger to prevent it from running.
   *
   * @param newScheduleID The new Schedule ID to pause.
   * @param siteID The site ID for run time.
   * @param siloID The silo ID where the scan is currently scheduled.
   * @throws SchedulerException
   */
  public void pauseJob(ScanScheduleID newScheduleID, SiteID siteID, SiloID siloID) throws SchedulerException {
    nonNullValue(newScheduleID, "scheduleID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");
    nonNullValue(siloID, "siloID cannot be null");
    TriggerKey triggerKey = new TriggerKey(newScheduleID.toString(), siteID.toString());
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    scheduler.pauseTrigger(triggerKey);
  }

  /**
   * Pause a blackout from running to prevent it from being blacked out.
   *
   * @param siloID The silo ID where blackout jobs are currently scheduled.
   * @param blackoutID The blackout ID to pause.
   * @throws SchedulerException
   */
  public void pauseBlackout(SiloID siloID, SiteID siteID, ScanBlackoutID blackoutID) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(blackoutID, "blackoutID cannot be null");

    String groupTriggerKey;
    // The site ID "-1" marks a silo-wide blackout; saveSiloBlackout and
    // scheduleNewSiloBlackoutsToQuartz pass new SiteID(-1). All other sites use the group siteID +
    // SITE_BLACKOUT.
    if (siteID
        .toString()
        .equals("-1"))
      groupTriggerKey = SchedulerServiceConstants.SILO_BLACKOUT;
    else
      groupTriggerKey = siteID.toString() + SchedulerServiceConstants.SITE_BLACKOUT;

    TriggerKey triggerKey = new TriggerKey(blackoutID.toString(), groupTriggerKey);

    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    scheduler.pauseTrigger(triggerKey);
  }

  /**
   * Validates the schedule names to make sure they are unique
   *
   * @param schedule The schedule to validate the schedule names for.
   * @throws SchedulerException
   */
  public void validateScheduleNames(Schedule schedule) throws SchedulerException {
    final List<String> scheduleNames = Lists.newArrayList(schedule.getRepeaters())
        .stream()
        .map(repeater -> (ScanRepeater) repeater)
        .map((ScanRepeater::getScanName))
        .filter(name -> name != null && !name.isEmpty())
        .collect(Collectors.toList());

    // Null and empty names are ignored. The comparison is case-sensitive, so "Weekly", "weekly"
    // and "" pass.
    if (!(scheduleNames.size() == new HashSet<>(scheduleNames).size())) {
      throw new SchedulerException("Schedule names must be unique.");
    }
  }

  /**
   * Throws an Exception if there are any enabled schedules with the same next run time, template and targets.
   *
   * @param siteID the site for which the {@code schedule} will be run. Only used for producing the error message.
   */
  public void throwIfSchedulesClash(Schedule schedule, SiteID siteID) throws SchedulerException {
    nonNullValue(schedule, "schedule cannot be null");
    Iterator<Repeater> repeaters = schedule.getRepeaters();
    List<ScanRepeater> repeaterList = new ArrayList<>();
    while (repeaters.hasNext()) {
      ScanRepeater r = (ScanRepeater) repeaters.next();
      if (r.getRepeater()
          .getNextRunTime() != null) {
        repeaterList.add(r);
      }
      // An interval of 0 means a one-off scan. If it is enabled and its start lies in the past, it
      // would never fire, so it is rejected. A disabled one is allowed.
      if (r.getInterval() == 0) {
        long startTime = r
            .getStartTime()
            .getTimeInMillis();
        long currentTime = new Date().getTime();
        if (startTime < currentTime && r.isEnabled()) {
          throw new SchedulerException("A non repeating scheduled scan has a start time in the past and will never run.");
        }
      }
    }
    // Repeaters are sorted by next run time so that equal times end up next to each other. The
    // loop below then only compares neighbours.
    Collections.sort(repeaterList, new Comparator<Repeater>() {
      public int compare(Repeater repeater, Repeater otherRepeater) {
        return Long.compare(repeater
                .getNextRunTime()
                .getTime()
                .getTime(),
            otherRepeater
                .getNextRunTime()
                .getTime()
                .getTime());
      }
    });
    // A clash needs both repeaters enabled, the same next run time to the millisecond, the same
    // template and matching hosts as judged by equalsOrNull. Repeaters without a next run time
    // were left out above.
    for (int i = 0; i < repeaterList.size() - 1; ++i) {
      final ScanRepeater scanRepeater = repeaterList.get(i);
      final ScanRepeater otherScanRepeater = repeaterList.get(i + 1);
      if (repeatersAreEnabled(scanRepeater, otherScanRepeater) && scanRepeater
          .getNextRunTime()
          .getTime()
          .getTime() == otherScanRepeater
          .getNextRunTime()
          .getTime()
          .getTime() && scanRepeater.getTemplate()
          .equals(otherScanRepeater.getTemplate()) && equalsOrNull(scanRepeater.getHosts(), otherScanRepeater.getHosts())) {
        String errMsg;
        if (scanRepeater.isAdHoc() | otherScanRepeater.isAdHoc()) {
          errMsg = "The requested schedules have clashing first run times with existing schedules on site " + siteID.toString() + ".";
        } else {
          errMsg = "The requested schedules have clashing first run times";
        }

        throw new SchedulerException(errMsg);
      }
    }
  }

  /**
   * Throws an Exception if there are two blackouts with the same next run time.
   */
  public void throwIfBlackoutsClash(Blackout blackout, SiloID siloID, SiteID siteID) throws SchedulerException {
    nonNullValue(blackout, "blackout cannot be null");
    nonNullValue(siloID, "siloID cannot be null");
    Iterator<Repeater> repeaters = blackout.getRepeaters();
    List<Repeater> repeaterList = new ArrayList<>();
    while (repeaters.hasNext()) {
      Repeater r = repeaters.next();
      if (r.getNextRunTime() != null) {
        repeaterList.add(r);
      }
      // A past start time is accepted while a monitor job exists for the site, or for the silo
      // when siteID is null. This allows a one-off blackout that is already running to be saved
      // again.
      if (r.getInterval() == 0 && !isBlackoutRunning(siloID, siteID)) {
        long startTime = r
            .getStartTime()
            .getTimeInMillis();
        long currentTime = new Date().getTime();
        if (startTime < currentTime) {
          throw new SchedulerException("A non repeating blackout period has a start time in the past and will never run.");
        }
      }

    }
    Collections.sort(repeaterList, new Comparator<Repeater>() {
      public int compare(Repeater repeater, Repeater otherRepeater) {
        return Long.compare(repeater
                .getNextRunTime()
                .getTime()
                .getTime(),
            otherRepeater
                .getNextRunTime()
                .getTime()
                .getTime());
      }
    });
    for (int i = 0; i < repeaterList.size() - 1; ++i) {
      final Repeater repeater = repeaterList.get(i);
      final Repeater otherRepeater = repeaterList.get(i + 1);
      if (repeatersAreEnabled(repeater, otherRepeater) && repeater
          .getNextRunTime()
          .getTime()
          .getTime() == otherRepeater
          .getNextRunTime()
          .getTime()
          .getTime()) {
        throw new SchedulerException("The requested blackouts have clashing first run times");
      } else if (repeater.getMaxExecutionMS() != 0) {
        Date currentDate = repeater
            .getNextRunTime()
            .getTime();
        Date nextDate = new Date(currentDate.getTime() + repeater.getMaxExecutionMS());
        if (repeatersAreEnabled(repeater, otherRepeater) && otherRepeater
            .getNextRunTime()
            .getTime()
            .before(nextDate)) {
          throw new SchedulerException("The requested blackouts overlap due to the duration setting.");
        }
      }
    }
  }

  /**
   * Retrieve all SiteIDs that use the given template ID.
   *
   * @param templateId The template ID used to look up sites that have it as their scheduled scan template.
   * @return An ArrayList of SiteIDs, which all use the passed in Template ID in one or more scans.
   */
  public ArrayList<SiteID> findSitesWithSchedulesUsingTemplate(String templateId) {
    nonNullValue(templateId, "templateId cannot be null");
    ScanTemplateID scanTemplateID = new ScanTemplateID(templateId);
    return m_scanConfigRepository.getSitesWithSchedulesUsingTemplate(scanTemplateID);
  }

  /**
   * Checks whether any site schedule uses the given engine ID.
   *
   * @param engineID The engine ID used to look up sites that have it as their scheduled scan engine.
   * @return true or false whether engineID is being used in schedule.
   */
  public boolean isEngineUsedBySchedule(EngineID engineID) {
    nonNullValue(engineID, "engineID cannot be null");
    boolean status = false;
    List<SiteID> siteIDList = m_scanConfigRepository.sitesWithSchedulesUsingEngine(engineID);
    if (siteIDList.size() > 0) {
      status = true;
    }
    return status;
  }

  /*
   * Checks to see if the triggerKey belongs to a paused trigger.
   *
   * @param triggerKey Identifies the trigger to check.
   *
   * @return Returns true if the trigger is paused, else false.
   */
  public boolean isPausedTrigger(SiloID siloID, TriggerKey triggerKey) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(triggerKey, "triggerKey cannot be null");
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    // Quartz reports NONE for a trigger that does not exist, so a missing trigger reads as not
    // paused.
    return scheduler
        .getTriggerState(triggerKey)
        .toString()
        .equals("PAUSED");
  }

  /**
   * Returns the next run time for the earliest job within this site schedule.
   *
   * @param siloID The siloID of the site to retrieve the next execution time from.
   * @param siteID The SiteID used to look up the next run time.
   * @return the earliest next execution date time, or null if all of the jobs are paused or there aren't any jobs within the site.
   */
  public Date getNextRuntime(SiloID siloID, SiteID siteID) {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");
    Date nextRunDate = null;
    final SortedList<Date> runDateList = new SortedList<>();
    try {
      Set<JobKey> jobKeys = m_pooledScheduler.lookup(siloID)
          .getJobKeys(GroupMatcher.jobGroupEquals(siteID.getID().toString()));
      for (JobKey key : jobKeys) {
        // Paused schedules are skipped, so a site whose schedules are all paused gets null.
        boolean status = isPausedTrigger(siloID, new TriggerKey(key.getName(), siteID.toString()));
        List<? extends Trigger> triggerList = getTriggers(siloID, key);
        if (!com.belbeno.lang.Collections.isNullOrEmpty(triggerList) && !status) {
          nextRunDate = triggerList
              .get(0)
              .getFireTimeAfter(new Date());
          runDateList.add(nextRunDate);
        }
      }
      // SortedList keeps dates ordered, so the first entry is the earliest next run.
      if (!runDateList.isEmpty()) {
        nextRunDate = runDateList.get(0);
      }
    } catch (Throwable e) {
      DEFAULT_LOGGER.error(format("Unable to retrieve next scheduled run time.", forSilo(siloID), forSite(siteID)), e);
    }
    //Next run date will be null if the schedule is paused or jobs do not exist.
    return nextRunDate;
  }

  /**
   * Returns the next run time for a blackout.
   *
   * @param siloID The siloID of the site to retrieve the next execution time from.
   * @param siteID The site of the blackout, or null for a global blackout.
   * @param blackoutName The name of the blackout to retrieve the next execution time from.
   * @param tz The timezone ID used to offset the next run time.
   * @return the date of the next execution time.
   */
  public Date getNextBlackoutRuntime(SiloID siloID, SiteID siteID, String blackoutName, String tz) {
    nonNullValue(siloID, "siloID cannot be null");
    Date nextRunDate = null;
    final SortedList<Date> runDateList = new SortedList<>();
    TimeZone timezone = TimeZone.getTimeZone(tz);
    try {
      TriggerKey triggerKey;
      if (siteID == null) {
        triggerKey = new TriggerKey(blackoutName, SchedulerServiceConstants.SILO_BLACKOUT);
      } else
        triggerKey = new TriggerKey(blackoutName, siteID.toString() + SchedulerServiceConstants.SITE_BLACKOUT);

      // Blackout jobs share their name and group with their trigger, so the trigger key doubles as
      // the job key.
      List<? extends Trigger> triggerList = getTriggers(siloID, new JobKey(triggerKey.getName(), triggerKey.getGroup()));
      if (!com.belbeno.lang.Collections.isNullOrEmpty(triggerList)) {
        nextRunDate = triggerList
            .get(0)
            .getFireTimeAfter(new Date());
        // BLACKOUT_DELAY is added back because scheduleBlackout moved the trigger earlier by that
        // amount.
        GregorianCalendar delayedRunDate = new GregorianCalendar(timezone);
        delayedRunDate.setTime(new Date(nextRunDate.getTime() + SchedulerServiceConstants.BLACKOUT_DELAY));
        // The zone's offset at that instant, including DST, is added to the millisecond value. In
        // a zone at UTC-5 this moves the Date back by 18,000,000 ms. The result holds the zone's
        // wall-clock time rather than the true instant. An unknown tz ID makes
        // TimeZone.getTimeZone fall back to GMT, which gives an offset of 0.
        int dstOffset = timezone.getOffset(delayedRunDate.getTimeInMillis());
        delayedRunDate.add(Calendar.MILLISECOND, dstOffset);
        nextRunDate = delayedRunDate.getTime();
        runDateList.add(nextRunDate);
      }
      if (!runDateList.isEmpty()) {
        nextRunDate = runDateList.get(0);
      }
    } catch (Throwable e) {
      DEFAULT_LOGGER.error(format("Unable to retrieve next scheduled run time.", forSilo(siloID)), e);
    }
    //Next run date will be null if the schedule is paused or jobs do not exist.
    return nextRunDate;
  }

  public List<? extends Trigger> getTriggers(SiloID siloID, JobKey jobKey) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(jobKey, "jobKey cannot be null");
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    return scheduler.getTriggersOfJob(jobKey);
  }

  /**
   * Provides a list of scan IDs to be deleted based on the diff between the schedule and oldschedule
   *
   * @param schedule contains the updated scan schedule
   * @param oldSchedule contains the old scan schedule
   *
   * @return Returns a list of scanIDs
   */
  public ArrayList<ScanID> scanIDsForChangedSchedules(Schedule schedule, Schedule oldSchedule, SiloID siloID, SiteID siteID) {
    nonNullValue(schedule, "siteConfig cannot be null");
    nonNullValue(oldSchedule, "oldSiteConfig cannot be null");
    nonNullValue(siloID, "siloID cannot be null");

    ArrayList<ScanID> allNewScanIDs = new ArrayList<>();
    // Both removed and edited repeaters appear here, because edits are diffed as remove plus add.
    // Call this with the same schedules before the update, since the update removes the
    // scheduled-scan rows of these schedule IDs.
    List<Repeater> schedulesToRemove = getSchedulesToRemove(schedule, oldSchedule);
    if (schedulesToRemove != null) {
      for (Repeater repeater : schedulesToRemove) {
        ScanRepeater oldScanRepeater = (ScanRepeater) repeater;
        ScanID newScheduledScanID = m_scanConfigRepository.getLastScheduledScanID(siloID, siteID, oldScanRepeater.getScheduleID());
        allNewScanIDs.add(newScheduledScanID);
      }
    }
    return allNewScanIDs;
  }

  /**
   * Removes the active blackouts of the blackout schedules that were changed or removed.
   *
   * @param siteConfig contains the updated blackout configuration.
   * @param oldSiteConfig contains the old blackout configuration.
   * @param siloID The silo ID of the site for which a blackout must be removed.
   */
  public boolean removeActiveBlackoutForChangedBlackouts(SiteConfig siteConfig, SiteConfig oldSiteConfig, SiloID siloID) {
    nonNullValue(siteConfig, "siteConfig cannot be null");
    nonNullValue(oldSiteConfig, "oldSiteConfig cannot be null");
    nonNullValue(siloID, "siloID cannot be null");

    boolean removed = false;
    Blackout blackout = siteConfig.getScanConfig()
        .getBlackout();
    Blackout oldBlackout = oldSiteConfig.getScanConfig()
        .getBlackout();

    List<Repeater> repeatersToRemove = getBlackoutsToRemove(blackout, oldBlackout);

    if (repeatersToRemove != null) {
      for (Repeater repeater : repeatersToRemove) {
        BlackoutRepeater blackoutRepeater = (BlackoutRepeater) repeater;
        removed = removeActiveScheduledBlackout(blackoutRepeater, siloID, siteConfig.getSiteID());
      }
    }
    return removed;
  }

  /**
   * Save everything that is needed for a global blackout (not schedule dependant)
   *
   * @param siloBlackout contains the blackout.
   * @param siloID The silo ID for the global blackout.
   */
  public void saveSiloBlackout(Blackout siloBlackout, SiloID siloID) throws SchedulerException {
    nonNullValue(siloBlackout, "blackout cannot be null");
    nonNullValue(siloID, "siloID cannot be null");
    BlackoutType blackoutType = new BlackoutType(SchedulerServiceConstants.SILO_BLACKOUT);

    ArrayList<Repeater> blackouts = Lists.newArrayList(siloBlackout.getRepeaters());
    int i = 0;
    // Blackout IDs are reassigned 1..n in list order, and the ID is written into the caller's
    // repeaters. Unlike createSiteBlackouts, existing silo blackout jobs are not removed first.
    // IDs 1..n must therefore be free, or Quartz rejects the job key.
    for (Repeater repeater : blackouts) {
      BlackoutRepeater blackoutRepeater = (BlackoutRepeater) repeater;
      blackoutRepeater.setBlackoutID(new ScanBlackoutID(i + 1));

      scheduleBlackout(siloID, blackoutRepeater, blackoutType.getBlackoutType(), new BlackoutJobPayload(siloID, new SiteID(-1), repeater.getMaxExecutionMS(), blackoutRepeater
          .getTimezoneID()
          .getID()));
      if (!repeater.isEnabled()) {
        pauseBlackout(siloID, new SiteID(-1), blackoutRepeater.getBlackoutID());
      }
      i++;
    }
  }

  /**
   * Save everything that is needed for a site blackout (not schedule dependant)
   *
   * @param siteConfig contains the site blackout list.
   * @throws SchedulerException
   */
  public void createSiteBlackouts(SiteConfig siteConfig) throws SiteRepositoryException, SchedulerException {
    nonNullValue(siteConfig, "siteConfig cannot be null");
    createSiteBlackouts(siteConfig.getSiteID(), siteConfig
        .getScanConfig()
        .getBlackout(), siteConfig.getSiloID());
  }

  /**
   * Save everything that is needed for a site blackout (not schedule dependant)
   *
   * @param siteID the site ID.
   * @param blackout contains the site blackout list.
   * @param siloID silo the site is and blackout belongs to.
   * @throws SchedulerException
   */
  public SiteID createSiteBlackouts(SiteID siteID, Blackout blackout, SiloID siloID) throws SiteRepositoryException, SchedulerException {
    nonNullValue(siteID, "siteID cannot be null");
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(blackout, "blackout cannot be null");

    BlackoutType blackoutType = new BlackoutType(SchedulerServiceConstants.SITE_BLACKOUT);

    ArrayList<Repeater> blackouts = Lists.newArrayList(blackout.getRepeaters());
    // Existing site blackouts are replaced by the new ones.
    removeSiteBlackouts(siloID, siteID);
    int i = 0;
    for (Repeater repeater : blackouts) {
      BlackoutRepeater blackoutRepeater = (BlackoutRepeater) repeater;
      // Site blackouts are renumbered 1..n after the removal above, and the new ID is written into
      // the caller's repeater.
      blackoutRepeater.setBlackoutID(new ScanBlackoutID(i + 1));
      scheduleBlackout(siloID, blackoutRepeater, siteID.toString() + blackoutType.getBlackoutType(), new BlackoutJobPayload(siloID, siteID, repeater.getMaxExecutionMS(), blackoutRepeater
          .getTimezoneID()
          .getID()));
      if (!repeater.isEnabled()) {
        pauseBlackout(siloID, siteID, blackoutRepeater.getBlackoutID());
      }
      i++;
    }
    return siteID;
  }

  /**
   * Update Blackouts
   * If an update occurs on a site config and a blackout is different from the quartz trigger or has been removed from the config it will be reflected in quartz.
   *
   * @param siteConfig The SiteConfig for the site for which to update the blackouts.
   * @param oldSiteConfig The old SiteConfig that contains the old blackouts that must be removed.
   * @throws SchedulerException
   */
  public void updateSiteBlackouts(SiteConfig siteConfig, SiteConfig oldSiteConfig) throws SchedulerException, SiteRepositoryException {
    nonNullValue(siteConfig, "siteConfig cannot be null");
    nonNullValue(oldSiteConfig, "oldSiteConfig cannot be null");
    Blackout blackout = siteConfig.getScanConfig()
        .getBlackout();
    Blackout oldBlackout = oldSiteConfig.getScanConfig()
        .getBlackout();
    SiteID siteID = siteConfig.getSiteID();
    SiloID siloID = siteConfig.getSiloID();
    //Adding repeaters
    List<Repeater> repeatersToAdd = getChangedOrNewBlackouts(blackout, oldBlackout);
    //Removing repeaters
    List<Repeater> repeatersToRemove = getBlackoutsToRemove(blackout, oldBlackout);
    deleteOldBlackoutsFromQuartz(repeatersToRemove, siloID, siteID);
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(String.valueOf(siteID + SchedulerServiceConstants.SITE_BLACKOUT)));
    List<Integer> list = new ArrayList<>();

    // New site blackouts are numbered above the highest ID used by start jobs and monitor jobs.
    // BLACKOUT_END and DURATION_STOP names are skipped because they are not plain numbers. For
    // example, start jobs 1 and 3 plus monitor 4 give a new blackout ID of 5.
    for (JobKey key : jobKeys) {
      String name = key.getName();
      if (name.contains(SchedulerServiceConstants.BLACKOUT_END) || name.contains(SchedulerServiceConstants.DURATION_STOP)) {
        continue;
      } else {
        list.add(Integer.parseInt(key.getName()));
      }
    }
    jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(String.valueOf(siteID + SchedulerServiceConstants.BLACKOUT_SITE_MONITOR)));
    for (JobKey key : jobKeys) {
      list.add(Integer.parseInt(key.getName()));
    }
    Integer newScheduleID = 1;
    if (!list.isEmpty()) {
      newScheduleID = Collections.max(list) + 1;
    }
    scheduleNewBlackoutsToQuartz(repeatersToAdd, newScheduleID, siteID, siloID);
  }

  /**
   * Update siloBlackouts
   * If an update occurs on a silo blackout and a this change is different from the quartz trigger or has been removed from the config it will be reflected in quartz.
   *
   * @param siloID Silo ID for the blackout to be added
   * @param blackout contains the blackout to be added to quartz.
   * @param oldBlackout The old blackout that contains the old repeaters that must be removed.
   * @throws SchedulerException.
   */
  public void updateSiloBlackouts(SiloID siloID, Blackout blackout, Blackout oldBlackout) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(blackout, "blackout cannot be null");
    nonNullValue(oldBlackout, "oldBlackout cannot be null");
    //Adding repeaters

    List<Repeater> repeatersToAdd = getChangedOrNewBlackouts(blackout, oldBlackout);
    //Removing repeaters
    List<Repeater> repeatersToRemove = getBlackoutsToRemove(blackout, oldBlackout);
    deleteOldSiloBlackoutsFromQuartz(repeatersToRemove, siloID);

    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    // Same numbering rule as for site blackouts, in the silo groups. Every name that is left must
    // parse as an integer.
    Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(String.valueOf(SchedulerServiceConstants.SILO_BLACKOUT)));
    List<Integer> list = new ArrayList<>();
    for (JobKey key : jobKeys) {
      String name = key.getName();
      if (name.contains(SchedulerServiceConstants.BLACKOUT_END) || name.contains(SchedulerServiceConstants.DURATION_STOP)) {
        continue;
      } else {
        list.add(Integer.parseInt(key.getName()));
      }
    }
    jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(String.valueOf(SchedulerServiceConstants.BLACKOUT_SILO_MONITOR)));
    for (JobKey key : jobKeys) {
      list.add(Integer.parseInt(key.getName()));
    }
    Integer newScheduleID = 1;
    if (!list.isEmpty()) {
      newScheduleID = Collections.max(list) + 1;
    }
    scheduleNewSiloBlackoutsToQuartz(repeatersToAdd, newScheduleID, siloID);
  }

  public Blackout getSiteBlackout(SiloID siloID, SiteID siteID) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    JobDetail jobDetails;
    BlackoutRepeater blackoutRepeater;

    Blackout blackout = new Blackout();
    if (scheduler != null) {
      Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(String.valueOf(siteID
          .getID() + SchedulerServiceConstants.SITE_BLACKOUT)));
      for (JobKey key : jobKeys) {
        String name = key.getName();
        if (name.contains(SchedulerServiceConstants.BLACKOUT_END)) {
          continue;
        }
        jobDetails = getJobDetail(siloID, key);
        if (jobDetails == null) {
          continue;
        }
        BlackoutJobPayload payload = (BlackoutJobPayload) jobDetails.getJobDataMap()
            .get("PAYLOAD");
        if (CollectionUtils.isEmpty(getTriggers(siloID, key))) {
          continue;
        }
        Trigger trigger = getTriggers(siloID, key).get(0);
        boolean status = isPausedTrigger(siloID, trigger.getKey());
        blackoutRepeater = getBlackoutRepeater(payload, trigger);
        blackoutRepeater.setEnabled(!status);
        blackout.addRepeater(blackoutRepeater);
      }
      // Running blackouts are added from the monitor group as disabled repeaters, next to the
      // configured ones.
      retrieveBlackoutMonitor(siloID, scheduler, siteID, blackout, SchedulerServiceConstants.BLACKOUT_SITE_MONITOR);
    } else {
      DEFAULT_LOGGER.info("[SiloID: " + siloID + "] Scheduler not found for site: " + siteID);
    }
    return blackout;
  }

  /**
   * Get All Silo blackouts available to Silo
   *
   * @param siloID The Silo ID of the blackouts that will be returned.
   * @return The silo blackouts, or an empty blackout if the user lacks the scan scheduling privilege.
   * @throws SchedulerException
   */
  public Blackout getSiloBlackout(SiloID siloID) throws SchedulerException {
    return getSiloBlackout(siloID, true);
  }

  private Blackout getSiloBlackout(SiloID siloID, boolean forUser) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");

    User user = nonNullValue(m_requestUserProvider.getUser(), "user");

    Blackout blackout = new Blackout();

    // Without the privilege, the user is shown an empty Blackout; checkForBlackout reads the
    // global blackouts whatever the user.
    if (!forUser || m_userService.hasScanSchedulingPrivilege(user)) {
      Scheduler scheduler = m_pooledScheduler.lookup(siloID);
      JobDetail jobDetails;

      BlackoutRepeater blackoutRepeater;
      Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(SchedulerServiceConstants.SILO_BLACKOUT));
      for (JobKey key : jobKeys) {
        String name = key.getName();
        if (name.contains(SchedulerServiceConstants.BLACKOUT_END)) {
          continue;
        }
        jobDetails = getJobDetail(siloID, key);
        if (jobDetails == null) {
          continue;
        }
        BlackoutJobPayload payload = (BlackoutJobPayload) jobDetails.getJobDataMap()
            .get("PAYLOAD");
        if (CollectionUtils.isEmpty(getTriggers(siloID, key))) {
          continue;
        }
        Trigger trigger = getTriggers(siloID, key).get(0);
        boolean status = isPausedTrigger(siloID, trigger.getKey());
        blackoutRepeater = getBlackoutRepeater(payload, trigger);
        blackoutRepeater.setEnabled(!status);
        blackout.addRepeater(blackoutRepeater);
      }
      retrieveBlackoutMonitor(siloID, scheduler, null, blackout, SchedulerServiceConstants.BLACKOUT_SILO_MONITOR);
    } else {
      DEFAULT_LOGGER.info(format("User does not have privileges to view global blackouts.", forUser(user.getUserID(), siloID.toString())));
    }
    return blackout;
  }

  /**
   * Checks for a scheduled blackout for the given site and time.
   *
   * @param siloID The Silo ID of the site passed in.
   * @param siteID The Site ID to check for against the Blackout passed in.
   * @param instanceDate A Calendar object that represents the given time.
   * @return True if a blackout was found.
   * @return False if a blackout was not found.
   */
  public boolean checkForBlackout(SiloID siloID, SiteID siteID, Calendar instanceDate) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");
    nonNullValue(instanceDate, "calendar cannot be null");
    Blackout siteBlackout = getSiteBlackout(siloID, siteID);
    Blackout siloBlackout = getSiloBlackout(siloID, false);
    Iterator<Repeater> r;
    Repeater repeater;
    Iterator<Repeater> siteBlackoutList = Lists.newArrayList(siteBlackout.getRepeaters())
        .iterator();
    while (siteBlackoutList.hasNext()) {
      r = siteBlackoutList;
      repeater = (Repeater) r.next();
      // The upcoming occurrence's start and end are computed from the next run time and
      // maxExecutionMS.
      Date start = repeater
          .getNextRunTime()
          .getTime();
      Date end = new Date(start.getTime() + repeater.getMaxExecutionMS());
      // Only the upcoming occurrence of each blackout is checked, as the half-open window [start,
      // start + duration). For example, 02:00 with 3,600,000 ms covers 02:00:00.000 up to
      // 02:59:59.999.
      if (instanceDate
          .getTime()
          .getTime() >= start.getTime() && instanceDate
          .getTime()
          .getTime() < end.getTime()) {
        return true;
      }
    }

    Iterator<Repeater> siloBlackoutList = Lists.newArrayList(siloBlackout.getRepeaters())
        .iterator();
    while (siloBlackoutList.hasNext()) {
      r = siloBlackoutList;
      repeater = (Repeater) r.next();
      Date start = repeater
          .getNextRunTime()
          .getTime();
      Date end = new Date(start.getTime() + repeater.getMaxExecutionMS());
      if (instanceDate
          .getTime()
          .getTime() >= start.getTime() && instanceDate
          .getTime()
          .getTime() < end.getTime()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks for a scheduled site or silo blackout for the given site has an active blackout.
   *
   * @param siloID The Silo ID of the site passed in.
   * @param siteID The Site ID to check for active site blackouts.
   * @return True if a blackout was found.
   * @return False if a blackout was not found.
   */
  public boolean checkForBlackout(SiloID siloID, SiteID siteID) {
    nonNullValue(siloID, "siloID cannot be null");
    return checkForSiteBlackout(siloID, siteID) || checkForSiloBlackout(siloID);
  }

  /**
   * Checks for a scheduled blackout for the given site has an active blackout.
   *
   * @param siloID The Silo ID of the site passed in.
   * @param siteID The Site ID to check for active site blackouts.
   * @return True if a blackout was found.
   * @return False if a blackout was not found.
   */
  public boolean checkForSiteBlackout(SiloID siloID, SiteID siteID) {

    return checkForActiveSiteBlackout(siloID, siteID, null);
  }

  /**
   * Removes all active site blackouts for a blackout repeater being deleted.
   *
   * @param repeaterToRemove The repeater needing to checked for its existence as an active blackout.
   * @param siloID The Silo ID of the site that will have its blackouts checked.
   * @param siteID The Site ID that will have its blackouts checked.
   * @return True if a blackout was found and removed.
   * @return False if a blackout was not found and not removed.
   */
  public boolean removeActiveScheduledBlackout(BlackoutRepeater repeaterToRemove, SiloID siloID, SiteID siteID) {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");
    boolean removed = false;
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    try {
      Set<JobKey> blackoutJobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID.toString() + SchedulerServiceConstants.SITE_BLACKOUT));
      for (JobKey blackoutKey : blackoutJobKeys) {
        // Deleting the BLACKOUT_END job drops the running blackout without firing its end.
        // deleteBlackout fires it instead.
        if (blackoutKey
            .getName()
            .equals(repeaterToRemove.getBlackoutID() + SchedulerServiceConstants.BLACKOUT_END)) {
          scheduler.deleteJob(blackoutKey);
          removed = true;
        }
      }
    } catch (Throwable e) {
      DEFAULT_LOGGER.error(format("Failed to check for blackouts.", forSilo(siloID), forSite(siteID)), e);
    }
    return removed;
  }

  /**
   * Checks whether the site has an active blackout.
   *
   * @param siloID The Silo ID of the site passed in.
   * @param siteID The Site ID to check for active site blackouts.
   * @param calendar A calendar (optional) if the calendar is inputted, only blackouts whose end job starts after it are counted.
   * @return True if an active blackout was found.
   * @return False if an active was not found.
   */
  public boolean checkForActiveSiteBlackout(SiloID siloID, SiteID siteID, Calendar calendar) {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");
    boolean found = false;
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    try {
      Set<JobKey> blackoutJobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID.toString() + SchedulerServiceConstants.SITE_BLACKOUT));
      for (JobKey blackoutKey : blackoutJobKeys) {
        // An end job in the group means a blackout is running. With a calendar, only end triggers
        // that start after it count.
        if (!blackoutKey
            .getName()
            .contains(SchedulerServiceConstants.BLACKOUT_END)) {
          continue;
        }
        // An end job without triggers throws on get(0). The catch below logs it and returns
        // whatever was found so far.
        if (calendar != null) {
          Trigger trigger = (Trigger) getTriggers(siloID, blackoutKey).get(0);
          if (trigger
              .getStartTime()
              .getTime() > calendar.getTimeInMillis()) {
            found = true;
          }
        } else
          found = true;

      }
    } catch (Throwable e) {
      DEFAULT_LOGGER.error(format("Failed to check for blackouts.", forSilo(siloID), forSite(siteID)), e);
    }
    return found;
  }

  /**
   * Checks whether the silo has an active global blackout.
   *
   * @param siloID The Silo ID passed in.
   * @param calendar A calendar (optional) if the calendar is inputted, only blackouts whose end job starts after it are counted.
   * @return True if an active blackout was found.
   * @return False if an active was not found.
   */
  public boolean checkForActiveSiloBlackout(SiloID siloID, Calendar calendar) {
    nonNullValue(siloID, "siloID cannot be null");
    boolean found = false;
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    try {
      Set<JobKey> blackoutJobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(SchedulerServiceConstants.SILO_BLACKOUT));
      for (JobKey blackoutKey : blackoutJobKeys) {
        if (!blackoutKey
            .getName()
            .contains(SchedulerServiceConstants.BLACKOUT_END)) {
          continue;
        }
        if (calendar != null) {
          Trigger trigger = (Trigger) getTriggers(siloID, blackoutKey).get(0);
          if (trigger
              .getStartTime()
              .getTime() > calendar.getTimeInMillis()) {
            found = true;
          }
        } else
          found = true;

      }
    } catch (Throwable e) {
      DEFAULT_LOGGER.error(format("Failed to check for blackouts.", forSilo(siloID)), e);
    }
    return found;
  }

  /**
   * Checks for a scheduled silo blackout for the given silo has an active blackout.
   *
   * @param siloID The Silo ID of the site passed in.
   * @return True if a blackout was found.
   * @return False if a blackout was not found.
   */
  public boolean checkForSiloBlackout(SiloID siloID) {
    return checkForActiveSiloBlackout(siloID, null);
  }

  /**
   * Removes all blackouts of a site
   *
   * @param siloID The Silo ID of the site.
   * @param siteID The Site ID for the site that will have its blackouts removed.
   * @throws SchedulerException
   */

  public void removeSiteBlackouts(SiloID siloID, SiteID siteID) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID.toString() + SchedulerServiceConstants.SITE_BLACKOUT));
    for (JobKey key : jobKeys) {
      scheduler.deleteJob(key);
    }

  }

  /**
   * Print out all schedules for all sites in all Silos.
   */
  public String printAllSchedules() {
    StringBuilder output = new StringBuilder();
    for (Scheduler scheduler : m_pooledScheduler.all()) {
      generateInfoOutputForScheduler(scheduler, output);
    }
    return output.toString();
  }

  /**
   * Prints a schedule of a site per Silo.
   *
   * @param scheduler The scheduler of the silo to print.
   */
  public String printSchedule(Scheduler scheduler) {
    nonNullValue(scheduler, "scheduler cannot be null");
    return generateInfoOutputForScheduler(scheduler, new StringBuilder()).toString();
  }

  /**
   * print all blackouts
   */

  public String printAllBlackouts() {
    StringBuilder scheduleInfo = new StringBuilder();
    scheduleInfo.append("\n");
    scheduleInfo.append(BLACKOUT_ROW_HEADER);
    scheduleInfo.append(String.format(BLACKOUT_COLUMN_FORMAT,
        "Blackout Type",
        "Active",
        "Next Run Time",
        "Starts In",
        "Details"));
    scheduleInfo.append(BLACKOUT_ROW_HEADER);
    for (Scheduler scheduler : m_pooledScheduler.all()) {
      generateInfoOutputForBlackout(scheduler, scheduleInfo);
    }
    scheduleInfo.append(BLACKOUT_ROW_HEADER);
    return scheduleInfo.toString();
  }

  /**
   * Prints the blackouts of a Silo.
   *
   * @param scheduler The scheduler of the silo to print.
   */
  public String printBlackout(Scheduler scheduler) {
    nonNullValue(scheduler, "scheduler cannot be null");
    StringBuilder scheduleInfo = new StringBuilder();
    scheduleInfo.append("\n");
    scheduleInfo.append(BLACKOUT_ROW_HEADER);
    scheduleInfo.append(String.format(BLACKOUT_COLUMN_FORMAT,
        "Blackout Type",
        "Active",
        "Next Run Time",
        "Starts In",
        "Details"));
    scheduleInfo.append(BLACKOUT_ROW_HEADER);
    generateInfoOutputForBlackout(scheduler, scheduleInfo);
    scheduleInfo.append(BLACKOUT_ROW_HEADER);
    return scheduleInfo.toString();
  }

  /**
   * Convert site with no associated schedules to use new scan schedule model.
   *
   * @param siteID The Site ID of the site passed in.
   * @param siloID The Silo ID of the site passed in.
   * @param scanID The last scan ID for the old single schedule.
   * @param templateId The last used template ID for the old single schedule.
   * @throws SQLException
   * @throws UnlicensedScanTemplateException
   */
  public ScanTemplateID convertNonMultipleScheduledScan(SiteID siteID, SiloID siloID, ScanID scanID, String templateId) throws SQLException, UnlicensedScanTemplateException {
    BaseScanTemplate template = m_scanTemplateService.getScanTemplate(templateId);
    ScanScheduleID scheduleID = new ScanScheduleID(1);
    ScanTemplateID scanTemplateID = new ScanTemplateID(template.getID());
    TimezoneID tempTimeZoneID = new TimezoneID(TimeZone.getDefault()
        .getID());
    m_scanConfigRepository.insertScheduledScanDetails(siloID, scheduleID, siteID, scanTemplateID, scanID, tempTimeZoneID, null, null, null);
    return scanTemplateID;
  }

  /**
   * Schedules the job in the silo's quartz scheduler, replacing the triggers of an existing job.
   *
   * @param siloID The silo ID of the site to schedule.
   * @param jobDetail The job detail to be scheduled in quartz.
   * @param trigger The trigger instance to be scheduled in quartz.
   * @throws SchedulerException
   */
  public void scheduleJob(SiloID siloID, JobDetail jobDetail, Trigger trigger) throws SchedulerException {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(jobDetail, "jobDetail cannot be null");
    nonNullValue(trigger, "trigger cannot be null");
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    // For an existing key, replace = true swaps the stored job detail and removes its old
    // triggers. A plain scheduleJob would throw for a key that already exists.
    if (scheduler.checkExists(jobDetail.getKey())) {
      scheduler.scheduleJob(jobDetail, com.belbeno.lang.Collections.setOf(trigger), true);
    } else {
      scheduler.scheduleJob(jobDetail, trigger);
    }
  }

  /**
   * Remove the scheduled scan details of a schedule of a site.
   *
   * @param siteID The site ID of the scheduled scan details to remove.
   * @param scheduleID The scheduled ID of the scheduled scan details to remove.
   */
  public void removeScheduledScanDetails(SiteID siteID, ScanScheduleID scheduleID) {
    m_scanConfigRepository.removeScheduledScanDetails(siteID, scheduleID);
  }

  /**
   * Returns the previous fire time of the schedule's trigger.
   *
   * @param siloID The silo ID of the job.
   * @param scanScheduleID The schedule ID of the job.
   * @param siteID The Site ID for the site that has the job
   * @throws SchedulerException
   */
  public Date getPreviousFireTimeForSchedule(SiloID siloID, ScanScheduleID scanScheduleID, SiteID siteID) throws SchedulerException {
    List<? extends Trigger> repeaterTrigger = getTriggers(siloID, new JobKey(scanScheduleID.toString(), siteID.toString()));
    return repeaterTrigger
        .get(0)
        .getPreviousFireTime();
  }

  /**
   * Returns the duration of a schedule
   *
   * @param siloID The silo ID of the job.
   * @param scanScheduleID The schedule ID of the job.
   * @param siteID The Site ID for the site that has the job
   * @throws SchedulerException
   */
  public long getDurationForScanSchedule(SiloID siloID, ScanScheduleID scanScheduleID, SiteID siteID) throws SchedulerException {
    List<? extends Trigger> repeaterTrigger = getTriggers(siloID, new JobKey(scanScheduleID.toString(), siteID.toString()));
    // Only recurring schedules work here. A one-off SimpleTrigger fails the cast, and a job
    // without triggers fails on get(0).
    return ((AbstractQuartzTrigger) repeaterTrigger.get(0))
        .getRepeater()
        .getMaxExecutionMS();
  }

  public boolean validTimezone(Iterator<Repeater> repeatables) {
    boolean valid = false;
    while (repeatables.hasNext()) {
      ScanRepeater scanRepeater = (ScanRepeater) repeatables.next();
      // True if at least one repeater has a known zone ID; an empty iterator gives false.
      for (String id : TimeZone.getAvailableIDs()) {
        if (id.equals(scanRepeater
            .getTimezoneID()
            .toString())) {
          valid = true;
        }
      }
    }
    return valid;
  }

  public ScanTargets getTargetsToScan(ScanTargets scanRepeaterAdHocHosts, ScanTargets scanRepeaterAdHocExcludedHosts, List<Integer> scanRepeaterAdHocIncludedAssetGroups, List<Integer> scanRepeaterAdHocExcludedAssetGroups) throws InvalidAddressException {

    ScanTargets targetsToScan = new ScanTargets();
    if (scanRepeaterAdHocHosts != null) {
      // When hosts are given, targetsToScan is the caller's object. The asset group IDs and
      // addresses added below therefore change it as well, and the same holds for the excluded
      // targets.
      targetsToScan = scanRepeaterAdHocHosts;
      if (!scanRepeaterAdHocHosts
          .namedHosts()
          .isEmpty()) {
        DEFAULT_LOGGER.info(format("Hosts added to scan: " + scanRepeaterAdHocHosts
            .namedHosts()
            .toString()));
        overwriteNamedHosts(scanRepeaterAdHocHosts);
      }
      if (!scanRepeaterAdHocHosts
          .addressRanges()
          .isEmpty()) {
        DEFAULT_LOGGER.info(format("Addresses added to scan: " + scanRepeaterAdHocHosts
            .addressRanges()
            .toString()));
      }
    }
    ScanTargets targetstoExclude = new ScanTargets();
    if (scanRepeaterAdHocExcludedHosts != null) {
      targetstoExclude = scanRepeaterAdHocExcludedHosts;
      if (!scanRepeaterAdHocExcludedHosts
          .namedHosts()
          .isEmpty()) {
        DEFAULT_LOGGER.info(format("Hosts excluded from scan: " + scanRepeaterAdHocExcludedHosts
            .namedHosts()
            .toString()));
        overwriteNamedHosts(scanRepeaterAdHocExcludedHosts);
      }
      if (!scanRepeaterAdHocExcludedHosts
          .addressRanges()
          .isEmpty()) {
        DEFAULT_LOGGER.info(format("Addresses excluded from scan: " + scanRepeaterAdHocExcludedHosts
            .addressRanges()
            .toString()));
      }
    }
    if (scanRepeaterAdHocIncludedAssetGroups != null) {
      for (Integer assetGroupID : scanRepeaterAdHocIncludedAssetGroups) {
        targetsToScan.addAssetGroupID(new AssetGroupID(assetGroupID));
        DEFAULT_LOGGER.info(format("Asset Group added to scan, ID: " + assetGroupID));
      }
    }
    if (scanRepeaterAdHocExcludedAssetGroups != null) {
      for (Integer assetGroupID : scanRepeaterAdHocExcludedAssetGroups) {
        targetstoExclude.addAssetGroupID(new AssetGroupID(assetGroupID));
        DEFAULT_LOGGER.info(format("Asset Group excluded from scan. ID: " + assetGroupID));
      }
    }
    //Add the addresses and host names of the assets in the included asset groups to the targets.
    if (targetsToScan.assetGroupIDs() != null && !targetsToScan
        .assetGroupIDs()
        .isEmpty()) {
      // Included asset groups are expanded into each asset's primary and alternate IPs, so the
      // exclusion below can remove them by address.
      List assetIDs = new ArrayList<>(m_assetGroupService.getAssetIDs(targetsToScan.assetGroupIDs()));

      Map<?, Asset> assetHosts = m_assetService.getAssetSystemNames(assetIDs);
      for (Map.Entry<?, Asset> host : assetHosts.entrySet()) {
        Asset nexAssetHost = host.getValue();
        com.belbeno.model.asset.types.IPAddress addr = nexAssetHost.getIP();
        if (addr != null) {
          targetsToScan.add((IAddress) new com.belbeno.net.IPAddress(addr.toString()));
        }
        for (com.belbeno.model.asset.types.IPAddress ipaddr : nexAssetHost.getAlternateIPs()) {
          targetsToScan.add((IAddress) new com.belbeno.net.IPAddress(ipaddr.toString()));
        }
        Set<com.belbeno.model.asset.types.HostName> hostNames = nexAssetHost.getHostNames();
        for (com.belbeno.model.asset.types.HostName dNS : hostNames) {
          if (null != addr && !targetsToScan.contains(new com.belbeno.net.IPAddress(addr.toString()))) {
            targetsToScan.add(new DNSName(dNS.getName()));
          }
        }
      }
    }
    if (targetstoExclude.assetGroupIDs() != null && !targetstoExclude
        .assetGroupIDs()
        .isEmpty()) {
      List assetIDs = new ArrayList<>(m_assetGroupService.getAssetIDs(targetstoExclude.assetGroupIDs()));
      Map<?, Asset> assetHosts = m_assetService.getAssetSystemNames(assetIDs);
      for (Map.Entry<?, Asset> host : assetHosts.entrySet()) {
        Asset nexAssetHost = host.getValue();
        com.belbeno.model.asset.types.IPAddress addr = nexAssetHost.getIP();
        if (addr != null) {
          targetstoExclude.add((IAddress) new com.belbeno.net.IPAddress(addr.toString()));
        }
        for (com.belbeno.model.asset.types.IPAddress ipaddr : nexAssetHost.getAlternateIPs()) {
          targetstoExclude.add((IAddress) new com.belbeno.net.IPAddress(ipaddr.toString()));
        }
        Set<com.belbeno.model.asset.types.HostName> hostNames = nexAssetHost.getHostNames();
        for (com.belbeno.model.asset.types.HostName dNS : hostNames) {
          if (null != addr && !targetsToScan.contains(new com.belbeno.net.IPAddress(addr.toString()))) {
            targetstoExclude.add(new DNSName(dNS.getName()));
          }
        }
      }
    }

    // Exclusions, including expanded asset groups, are applied last to everything collected above.
    ScanTargets filteredTargets = targetsToScan.excludeAll(targetstoExclude);

    return filteredTargets;
  }

  /*
   * Schedules the Job using the ScanRepeater and ScanScheduleID
   *
   * @param scanRepeater The ScanRepeater to convert into a Quartz trigger.
   *
   * @param scanScheduleID The ScanScheduleID of the Job.
   *
   * @param siloID The SiloID of the site for which this scan is scheduled.
   * @throws SchedulerException
   * @throws SiteRepositoryException
   */
  private void scheduleJob(ScanRepeater scanRepeater, ScanScheduleID scanScheduleID, SiloID siloID, SiteID siteID, String siteName) throws SchedulerException, SiteRepositoryException {
    nonNullValue(scanRepeater, "repeater cannot be null");
    nonNullValue(scanScheduleID, "scheduleID cannot be null");
    nonNullValue(siloID, "siloID cannot be null");

    JobKey jobKey = new JobKey(scanScheduleID.toString(), siteID.toString());

    Trigger trigger = convertRepeater(jobKey, scanRepeater.getRepeater());

    JobDataMap map = new JobDataMap();
    map.put("PAYLOAD", buildScanJobContext(siloID, siteName, scanScheduleID, siteID, scanRepeater));
    JobDetail job = JobBuilder.newJob(m_schedulerJobRegistry.getJobClass(JobTypes.START_SCAN.toString()))
        .storeDurably(true)
        .withIdentity(jobKey)
        .setJobData(map)
        .build();

    scheduleJob(siloID, job, trigger);
    ScanID scanID = new ScanID(-1L);
    ScanTemplateID scanTemplateID = new ScanTemplateID(scanRepeater.getTemplate());
    m_scanConfigRepository.insertScheduledScanDetails(siloID,
        scanScheduleID,
        siteID,
        scanTemplateID,
        scanID,
        scanRepeater.getTimezoneID(),
        scanRepeater.getScanName(),
        scanRepeater.getEngine(),
        m_requestUserProvider
            .getUser()
            .getUserName());
  }

  private CalendarBlackoutRepeater createBlackoutRepeater(SiloID siloID, BlackoutJobPayload payload, Trigger trigger, String siteName) throws SchedulerException {
    boolean status = isPausedTrigger(siloID, trigger.getKey());
    BlackoutRepeater blackoutRepeater = getBlackoutRepeater(payload, trigger);
    blackoutRepeater.setEnabled(!status);
    return new CalendarBlackoutRepeater(blackoutRepeater, payload.getSiteID(), siteName);
  }

  private CalendarScanRepeater createScanRepeater(SiloID siloID, StartScanPayload payload, Trigger trigger, String siteName)
      throws SchedulerException, InvalidAddressException, SQLException, DataStoreException {
    ScanRepeater scanRepeater = null;
    boolean status = isPausedTrigger(siloID, new TriggerKey(trigger
        .getKey()
        .getName(), trigger
        .getKey()
        .getGroup()));
    if (trigger instanceof SimpleTriggerImpl) {
      scanRepeater = getAdhocScanRepeater(payload.getSiteID(), trigger.getJobKey(), payload, trigger, status, siloID);
    } else {
      scanRepeater = getScanRepeater(payload.getSiteID(), trigger.getJobKey(), payload, trigger, status);
    }
    return new CalendarScanRepeater(scanRepeater, payload.getSiteID(), siteName);
  }

  private void removeSiteSchedules(SiteID siteID, Scheduler scheduler) throws SchedulerException {
    Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID.toString()));
    for (JobKey key : jobKeys) {
      scheduler.deleteJob(key);
    }
    jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID.toString() + SchedulerServiceConstants.DURATION_STOP));
    for (JobKey key : jobKeys) {
      scheduler.deleteJob(key);
    }
  }

  private void overwriteNamedHosts(ScanTargets targets) throws InvalidAddressException {
    List<DNSName> newNamedHosts = new ArrayList<>();
    // The names are copied first because clearHosts empties the collection being iterated; each
    // host is then added back as a new DNSName.
    for (DNSName target : targets.namedHosts()) {
      DNSName newDNS = new DNSName(target.getName());
      newNamedHosts.add(newDNS);
    }
    targets.clearHosts();

    for (DNSName newDNS : newNamedHosts) {
      targets.add(new DNSName(newDNS.getName()));
    }
  }

  private boolean isBlackoutRunning(SiloID siloID, SiteID siteID) throws SchedulerException {
    boolean status = false;
    GroupMatcher<JobKey> matcher;
    if (siteID != null)
      matcher = GroupMatcher.jobGroupEquals(siteID + SchedulerServiceConstants.BLACKOUT_SITE_MONITOR);
    else
      matcher = GroupMatcher.jobGroupEquals(SchedulerServiceConstants.BLACKOUT_SILO_MONITOR);
    // True as soon as the monitor group holds any job. Which blackout it belongs to is not
    // checked.
    if (m_pooledScheduler.lookup(siloID)
        .getJobKeys(matcher)
        .size() > 0) {
      status = true;
    }
    return status;
  }

  private void retrieveBlackoutMonitor(SiloID siloID, Scheduler scheduler, SiteID siteID, Blackout blackout, String whereToMonitor) throws SchedulerException {

    if (whereToMonitor.equals(SchedulerServiceConstants.BLACKOUT_SILO_MONITOR) || whereToMonitor.equals(SchedulerServiceConstants.BLACKOUT_SITE_MONITOR)) {
      GroupMatcher<JobKey> matcher;
      if (siteID != null) {
        matcher = GroupMatcher.jobGroupEquals(siteID + whereToMonitor);
      } else {
        matcher = GroupMatcher.jobGroupEquals(whereToMonitor);
      }
      Set<JobKey> blackoutMonitorKeys = scheduler.getJobKeys(matcher);
      for (JobKey key : blackoutMonitorKeys) {
        JobDetail jobDetails = getJobDetail(siloID, key);
        if (jobDetails == null) {
          continue;
        }

        BlackoutJobPayload payload = (BlackoutJobPayload) jobDetails.getJobDataMap()
            .get("PAYLOAD");
        List<? extends Trigger> triggerList = getTriggers(siloID, key);
        if (CollectionUtils.isEmpty(triggerList)) {
          continue;
        }
        Trigger trigger = getTriggers(siloID, key).get(0);

        BlackoutRepeater blackoutRepeater = getBlackoutRepeater(payload, trigger);
        blackoutRepeater.setEnabled(false);
        blackout.addRepeater(blackoutRepeater);
      }
    }
  }

  private long getTimeToNextRun(Date nextRun) {
    long delayInMillis = 0;
    long currentTime = System.currentTimeMillis();
    long nextRunMillis = nextRun.getTime();

    // A time in the past is clamped to 0. For example, 90,000 ms ahead prints as 90 seconds after
    // the division by 1000.
    if (currentTime > nextRunMillis) {
      return 0;
    }

    delayInMillis = nextRunMillis - currentTime;

    return delayInMillis;
  }

  /**
   * Loop through the repeaters and go and remove each schedule. This will stop any jobs from running and prevent them from being scheduled
   *
   * @param newSchedule the repeaters whose jobs are removed
   * @param siloID the silo ID of the job
   * @throws SchedulerException throws a scheduler exception if the job could not be deleted from quartz
   */
  private void deleteOldJobsFromQuartz(List<Repeater> newSchedule, SiloID siloID, SiteID siteID) throws SchedulerException {
    //delete jobs from quartz
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }

    for (Repeater deletedRepeater : newSchedule) {
      ScanRepeater deleted = (ScanRepeater) deletedRepeater;
      ScanScheduleID scanScheduleID = deleted.getScheduleID();
      // Each removed schedule loses its scan job, its duration stop job and its scheduled-scan
      // row, in that order.
      scheduler.deleteJob(new JobKey(scanScheduleID.toString(), Integer.toString(((Integer) siteID.getID()))));
      // The duration job is named scheduleID + DURATION_STOP in the group siteID + DURATION_STOP.
      removeDurationTrigger(siteID, scheduler, scanScheduleID);
      m_scanConfigRepository.removeScheduledScanDetails(siteID, scanScheduleID);
    }
  }

  /**
   * Remove the paired duration trigger
   *
   * @param siteID the site of the schedule
   * @param scheduler the scheduler holding the duration job
   * @param scheduleID the schedule whose duration job is removed
   * @throws SchedulerException
   */
  private void removeDurationTrigger(SiteID siteID, Scheduler scheduler, ScanScheduleID scheduleID) throws SchedulerException {
    Set<JobKey> durationKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID.toString() + SchedulerServiceConstants.DURATION_STOP));
    for (JobKey jobKey : durationKeys) {
      if (!jobKey
          .getName()
          .equals(scheduleID.toString() + SchedulerServiceConstants.DURATION_STOP))
        continue;
      scheduler.deleteJob(jobKey);
    }
  }

  /**
   * Loop through the repeaters and go and remove each blackout. This will stop any jobs from running and prevent them from being scheduled
   *
   * @param newSchedule the blackout repeaters to remove
   * @param siloID the silo ID of the job
   * @throws SchedulerException throws a scheduler exception if the job could not be deleted from quartz
   */
  private void deleteOldBlackoutsFromQuartz(List<Repeater> newSchedule, SiloID siloID, SiteID siteID) throws SchedulerException {
    //delete jobs from quartz
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    for (Repeater deletedRepeater : newSchedule) {
      BlackoutRepeater deleted = (BlackoutRepeater) deletedRepeater;
      ScanBlackoutID blackoutID = deleted.getBlackoutID();
      GroupMatcher<JobKey> matcher = GroupMatcher.jobGroupEquals(siteID.toString() + SchedulerServiceConstants.SITE_BLACKOUT);
      GroupMatcher<JobKey> alsoMatcher = GroupMatcher.jobGroupEquals(siteID.getID() + SchedulerServiceConstants.BLACKOUT_SITE_MONITOR);
      deleteBlackout(siloID, scheduler, blackoutID, matcher, alsoMatcher);
    }
  }

  /**
   * Loop through the repeaters and go and remove each blackout. This will stop any jobs from running and prevent them from being scheduled
   *
   * @param newSchedule the blackout repeaters to remove
   * @param siloID the silo ID of the job
   * @throws SchedulerException throws a scheduler exception if the job could not be deleted from quartz
   */
  private void deleteOldSiloBlackoutsFromQuartz(List<Repeater> newSchedule, SiloID siloID) throws SchedulerException {
    //delete jobs from quartz
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    for (Repeater deletedRepeater : newSchedule) {
      BlackoutRepeater deleted = (BlackoutRepeater) deletedRepeater;
      ScanBlackoutID blackoutID = deleted.getBlackoutID();
      GroupMatcher<JobKey> matcher = GroupMatcher.jobGroupEquals(SchedulerServiceConstants.SILO_BLACKOUT);
      GroupMatcher<JobKey> alsoMatcher = GroupMatcher.jobGroupEquals(SchedulerServiceConstants.BLACKOUT_SILO_MONITOR);
      deleteBlackout(siloID, scheduler, blackoutID, matcher, alsoMatcher);
    }
  }

  private void deleteBlackout(SiloID siloID, Scheduler scheduler, ScanBlackoutID blackoutID, GroupMatcher<JobKey> matcher, GroupMatcher<JobKey> alsoMatcher) throws SchedulerException {
    Set<JobKey> jobKeys = scheduler.getJobKeys(matcher);
    for (JobKey key : jobKeys) {
      if (key
          .getName()
          .equals(blackoutID.toString())) {
        scheduler.deleteJob(key);
      }
      //If the blackout is running, trigger its end job now.
      if (key
          .getName()
          .equals(blackoutID.toString() + SchedulerServiceConstants.BLACKOUT_END)) {
        // Deleting only the start job would leave a running blackout with no end. The end job is
        // fired now and is not deleted here.
        scheduler.triggerJob(getTriggers(siloID, key).get(0)
            .getJobKey());
      }
    }
    // Monitor jobs use the bare blackout ID as their name in the monitor group and are always
    // deleted.
    jobKeys = scheduler.getJobKeys(alsoMatcher);
    for (JobKey key : jobKeys) {
      if (key
          .getName()
          .equals(blackoutID.toString())) {
        scheduler.deleteJob(key);
      }
    }
  }

  /**
   * Schedule jobs for the given repeaters, numbering them from newScheduleID. Disabled repeaters are paused.
   *
   * @param newSchedule the repeaters to schedule
   * @param newScheduleID the first schedule ID to use
   * @param siteConfig the site config of the schedules
   * @throws SchedulerException
   */
  private void scheduleNewJobsToQuartz(List<Repeater> newSchedule, int newScheduleID, SiteConfig siteConfig) throws SchedulerException {
    //add jobs to quartz
    ScanScheduleID scanScheduleID = new ScanScheduleID(newScheduleID);
    try {
      for (Repeater test : newSchedule) {
        ScanRepeater addedRepeater = (ScanRepeater) test;
        // Disabled repeaters are scheduled and then paused, the same as in
        // createSiteScanSchedules. IDs go up by one per repeater whether it is enabled or not.
        if (test.isEnabled()) {
          scheduleJob(addedRepeater, scanScheduleID, siteConfig.getSiloID(), siteConfig.getSiteID(), siteConfig.getName());
        } else {
          scheduleJob(addedRepeater, scanScheduleID, siteConfig.getSiloID(), siteConfig.getSiteID(), siteConfig.getName());
          pauseJob(scanScheduleID, siteConfig.getSiteID(), siteConfig.getSiloID());
        }
        newScheduleID++;
        scanScheduleID = new ScanScheduleID(newScheduleID);
      }
    } catch (SchedulerException | SiteRepositoryException e) {
      throw new SchedulerException(e);
    }
  }

  private void scheduleNewAdHocJobsToQuartz(List<Repeater> newSchedule, int newScheduleID, Schedule schedule, SiteConfig siteConfig, ScanTargets newHosts) throws SchedulerException {
    //add jobs to quartz
    ScanScheduleID scanScheduleID = new ScanScheduleID(newScheduleID);
    try {
      for (Repeater test : newSchedule) {
        ScanRepeater addedRepeater = (ScanRepeater) test;
        scheduleAdHocJob(schedule, addedRepeater, scanScheduleID, newHosts, siteConfig);
        newScheduleID++;
        scanScheduleID = new ScanScheduleID(newScheduleID);
      }
    } catch (SchedulerException | SiteRepositoryException e) {
      throw new SchedulerException(e);
    }
  }

  /**
   * Take an Arraylist of Repeaters (newSchedule) and schedule them in quartz with a Site level Blackout.
   *
   * @param newBlackout list of Repeaters (newSchedule).
   * @param newScheduleID Schedule ID to be used.
   * @param siteID Site ID to be used.
   * @param siloID Silo ID for the schedule to be created
   * @throws SchedulerException
   * @throws SiteRepositoryException
   */
  private void scheduleNewBlackoutsToQuartz(List<Repeater> newBlackout, int newScheduleID, SiteID siteID, SiloID siloID) throws SchedulerException, SiteRepositoryException {
    //add jobs to quartz
    ScanBlackoutID blackoutID = new ScanBlackoutID(newScheduleID);
    for (Repeater test : newBlackout) {
      BlackoutRepeater addedRepeater = (BlackoutRepeater) test;
      addedRepeater.setBlackoutID(blackoutID);
      scheduleBlackout(siloID, addedRepeater, siteID.toString() + SchedulerServiceConstants.SITE_BLACKOUT, new BlackoutJobPayload(siloID, siteID, test.getMaxExecutionMS(), addedRepeater
          .getTimezoneID()
          .getID()));
      if (!test.isEnabled()) {
        pauseBlackout(siloID, siteID, blackoutID);
      }
      newScheduleID++;
      blackoutID = new ScanBlackoutID(newScheduleID);
    }
  }

  /**
   * Take an Arraylist of Repeaters (newSchedule) and schedule them in quartz with a Silo level Blackout.
   *
   * @param newBlackout list of Repeaters (newSchedule).
   * @param newScheduleID Schedule ID to be used.
   * @param siloID Silo ID for the schedule to be created
   * @throws SchedulerException
   */
  private void scheduleNewSiloBlackoutsToQuartz(List<Repeater> newBlackout, int newScheduleID, SiloID siloID) throws SchedulerException {
    //add jobs to quartz
    ScanBlackoutID blackoutID = new ScanBlackoutID(newScheduleID);
    for (Repeater test : newBlackout) {
      BlackoutRepeater addedRepeater = (BlackoutRepeater) test;
      addedRepeater.setBlackoutID(blackoutID);
      scheduleBlackout(siloID, addedRepeater, SchedulerServiceConstants.SILO_BLACKOUT, new BlackoutJobPayload(siloID, new SiteID(-1), test.getMaxExecutionMS(), addedRepeater
          .getTimezoneID()
          .getID()));
      if (!test.isEnabled()) {
        pauseBlackout(siloID, new SiteID(-1), blackoutID);
      }
      newScheduleID++;
      blackoutID = new ScanBlackoutID(newScheduleID);
    }
  }

  /**
   * Check for any schedule changes. If they are not equal add them to the schedule list, if they have not changed, keep them out.
   *
   * @param schedule the new schedule
   * @param oldSchedule the old schedule
   */
  private List<Repeater> getChangedOrNewSchedules(Schedule schedule, Schedule oldSchedule) {
    final List<Repeater> newSchedule = Lists.newArrayList(schedule.getRepeaters());
    final List<Repeater> previousSchedule = Lists.newArrayList(oldSchedule.getRepeaters());
    Comparator<Repeater> comparator = new TimezoneAgnosticRepeaterComparator();
    List<Repeater> schedulesToAdd = new ArrayList<>();
    for (Repeater addedRepeater : newSchedule) {
      boolean found = false;
      ScanRepeater scanRepeater = (ScanRepeater) addedRepeater;
      for (Repeater deletedRepeater : previousSchedule) {
        // A repeater counts as unchanged only if the timezone-agnostic comparator returns 0 and
        // the timezones also match. An edited repeater therefore shows up here and also in
        // getSchedulesToRemove. An edit is carried out as deleting the old job and scheduling a
        // new one under a fresh schedule ID.
        if (comparator.compare(addedRepeater, deletedRepeater) == 0 && scanRepeater.timezoneEquals(deletedRepeater)) {
          found = true;
        }
      }
      if (!found) {
        schedulesToAdd.add(addedRepeater);
      }
    }

    return schedulesToAdd;
  }

  private List<Repeater> getChangedOrNewAdHocSchedules(Schedule newSchedule, Schedule existingSchedule) {
    final List<Repeater> previousSchedule = Lists.newArrayList(existingSchedule.getRepeaters());
    final List<Repeater> schedule = Lists.newArrayList(newSchedule.getRepeaters());
    List<Repeater> schedulesToAdd = new ArrayList<>();

    //Rebuild the named hosts of the existing repeaters before comparing them with the new ones.
    for (Repeater deletedRepeater : previousSchedule) {
      ScanTargets targets = ((ScanRepeater) deletedRepeater).getHosts();
      if (targets != null && targets.namedHosts() != null && targets
          .namedHosts()
          .size() > 0) {
        try {
          overwriteNamedHosts(targets);
        } catch (InvalidAddressException e) {
          e.printStackTrace();
        }
        ((ScanRepeater) deletedRepeater).setHosts(targets);
      }
    }
    // Detection relies on Repeater equality via contains. The named hosts of the existing
    // repeaters are rebuilt above so they compare like for like with newly built DNSName targets.
    for (Repeater addedRepeater : schedule) {
      if (!previousSchedule.contains(addedRepeater)) {
        schedulesToAdd.add(addedRepeater);
      }
    }

    return schedulesToAdd;
  }

  private List<Repeater> getSchedulesToRemove(Schedule schedule, Schedule oldSchedule) {
    final List<Repeater> newSchedule = Lists.newArrayList(schedule.getRepeaters());
    final List<Repeater> previousSchedule = Lists.newArrayList(oldSchedule.getRepeaters());
    Comparator<Repeater> comparator = new TimezoneAgnosticRepeaterComparator();
    List<Repeater> schedulesToRemove = new ArrayList<>();
    for (Repeater deletedRepeater : previousSchedule) {
      boolean found = false;
      ScanRepeater scanRepeater = (ScanRepeater) deletedRepeater;
      for (Repeater addedRepeater : newSchedule) {
        if (comparator.compare(addedRepeater, deletedRepeater) == 0 && scanRepeater.timezoneEquals(addedRepeater)) {
          found = true;
        }
      }
      if (!found) {
        schedulesToRemove.add(deletedRepeater);
      }
    }

    return schedulesToRemove;
  }

  private List<Repeater> getBlackoutsToRemove(Blackout blackout, Blackout oldBlackout) {

    final List<Repeater> newBlackout = Lists.newArrayList(blackout.getRepeaters());
    final List<Repeater> previousBlackout = Lists.newArrayList(oldBlackout.getRepeaters());
    List<Repeater> repeatersToRemove = new ArrayList<>();
    for (Repeater deletedRepeater : previousBlackout) {
      boolean found = false;
      for (Repeater addedRepeater : newBlackout) {
        if (deletedRepeater.equals(addedRepeater)) {
          found = true;
        }
      }
      if (!found) {
        repeatersToRemove.add(deletedRepeater);
      }
    }

    return repeatersToRemove;
  }

  private List<Repeater> getChangedOrNewBlackouts(Blackout blackout, Blackout oldBlackout) {
    final List<Repeater> newBlackout = Lists.newArrayList(blackout.getRepeaters());
    final List<Repeater> previousBlackout = Lists.newArrayList(oldBlackout.getRepeaters());
    List<Repeater> repeatersToAdd = new ArrayList<>();
    for (Repeater addedRepeater : newBlackout) {
      boolean found = false;
      for (Repeater deletedRepeater : previousBlackout) {
        if (addedRepeater.equals(deletedRepeater)) {
          found = true;
        }
      }
      if (!found) {
        repeatersToAdd.add(addedRepeater);
      }
    }

    return repeatersToAdd;
  }

  private BlackoutRepeater getBlackoutRepeater(BlackoutJobPayload payload, Trigger trigger) {
    Repeater newRepeater = null;
    Date startTime = trigger.getStartTime();
    final GregorianCalendar startCalendar;
    String timezone = payload.getTimezoneID();
    if (timezone != null) {
      startCalendar = new GregorianCalendar(TimeZone.getTimeZone(timezone));
    } else {
      startCalendar = new GregorianCalendar();
    }

    startCalendar.setTime(new Date(startTime.getTime() + SchedulerServiceConstants.BLACKOUT_DELAY));

    long maxExecutionTime = payload.getDuration();
    // One-off blackouts and blackout monitors are stored as simple triggers and come back as a
    // DailyRepeater with interval 0. A monitor trigger is read as starting one duration after the
    // blackout, so the duration is taken off again. For example, a monitor at 05:00 (after the
    // delay is added) with a duration of 10,800,000 ms gives a 02:00 start.
    if (trigger instanceof SimpleTriggerImpl) {
      if (trigger
          .getJobKey()
          .getGroup()
          .contains(SchedulerServiceConstants.BLACKOUT_SILO_MONITOR) || trigger
          .getJobKey()
          .getGroup()
          .contains(SchedulerServiceConstants.BLACKOUT_SITE_MONITOR)) {
        Date date = new Date(startCalendar
            .getTime()
            .getTime() - maxExecutionTime);
        final GregorianCalendar calendar;
        if (timezone != null) {
          calendar = new GregorianCalendar(TimeZone.getTimeZone(timezone));
        } else {
          calendar = new GregorianCalendar();
        }
        calendar.setTime(date);
        // Field 14 is Calendar.MILLISECOND. Zeroing it keeps millisecond noise out of the rebuilt
        // start time, and so out of equals() comparisons between blackout repeaters.
        calendar.set(14, 0);
        newRepeater = new DailyRepeater(calendar, 0);
      } else {
        Date date = startCalendar.getTime();
        final GregorianCalendar calendar;
        if (timezone != null) {
          calendar = new GregorianCalendar(TimeZone.getTimeZone(timezone));
        } else {
          calendar = new GregorianCalendar();
        }
        calendar.setTime(date);
        calendar.set(14, 0);
        newRepeater = new DailyRepeater(calendar, 0);
      }
    }
    // The subclass picks the repeater kind: D = daily, W = weekly, H = hourly, M = monthly by
    // date, K = monthly by day. An AbstractQuartzTrigger that matches none of them keeps repType
    // 0, and getRepeaterType then returns null.
    if (trigger instanceof AbstractQuartzTrigger) {
      char repType = 0;
      if (trigger instanceof DailyTrigger) {
        repType = 'D';
      } else if (trigger instanceof WeeklyTrigger) {
        repType = 'W';
      } else if (trigger instanceof HourlyTrigger) {
        repType = 'H';
      } else if (trigger instanceof MonthlyDateTrigger) {
        repType = 'M';
      } else if (trigger instanceof MonthlyDayTrigger) {
        repType = 'K';
      }
      int interval = ((AbstractQuartzTrigger) trigger).getRepeatInterval();
      newRepeater = getRepeaterType(repType, interval, startCalendar, null);
    }
    if (maxExecutionTime > 0 && newRepeater != null) {
      newRepeater.setMaxExecutionMS(maxExecutionTime);
    }
    BlackoutRepeater blackoutRepeater = new BlackoutRepeater(newRepeater);
    // The blackout ID is parsed from the trigger name, so this only works for the numeric start
    // and monitor jobs. Names ending in BLACKOUT_END would throw NumberFormatException, which is
    // why callers skip them.
    blackoutRepeater.setBlackoutID(new ScanBlackoutID(Integer.valueOf(trigger
        .getKey()
        .getName())));
    blackoutRepeater.setTimezoneID(new TimezoneID(payload.getTimezoneID()));
    return blackoutRepeater;
  }

  private void scheduleBlackout(SiloID siloID, BlackoutRepeater blackoutRepeater, String siteID, BlackoutJobPayload payload) throws SchedulerException {
    Calendar startTimeCalendar = new GregorianCalendar(TimeZone.getTimeZone(blackoutRepeater
        .getTimezoneID()
        .getID()));
    // The trigger is stored BLACKOUT_DELAY earlier than the configured start. Every reader
    // (getBlackoutRepeater, getNextBlackoutRuntime, buildBlackoutString) adds the delay back. For
    // example, with a delay of 60,000 ms, a 02:00:00 blackout gets a trigger at 01:59:00. This
    // also writes the shifted start back into the caller's repeater.
    startTimeCalendar.setTime(new Date(blackoutRepeater
        .getStartTime()
        .getTime()
        .getTime() - SchedulerServiceConstants.BLACKOUT_DELAY));
    blackoutRepeater.setStartTime(startTimeCalendar);
    String blackoutID = blackoutRepeater
        .getBlackoutID()
        .toString();
    Trigger trigger = convertRepeater(new JobKey(blackoutID, siteID), blackoutRepeater.getRepeater());

    Class jobClass = m_schedulerJobRegistry.getJobClass(JobTypes.BLACKOUT_JOB.toString());
    JobDataMap map = new JobDataMap();
    map.put("PAYLOAD", payload);
    // The job has the same name and group as the trigger from convertRepeater, and unlike scan
    // jobs it is not durable. Quartz removes a non-durable job once it has no triggers left.
    JobDetail job = JobBuilder.newJob(jobClass)
        .withIdentity(blackoutID, siteID)
        .setJobData(map)
        .build();
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    // Quartz rejects a job key that already exists. That is why createSiteBlackouts clears the
    // site's blackouts first, and why the update paths number new blackouts above the highest ID
    // in use.
    scheduler.scheduleJob(job, trigger);
  }

  private ScanJobPayload buildScanJobContext(SiloID siloID, String siteName, ScanScheduleID scheduleID, SiteID siteID, Repeater repeater) {
    boolean resume = false;
    // Only the CONTINUE window-end mode makes the scan resumable; any other code stops it.
    if (repeater instanceof ScanRepeater && ((ScanRepeater) repeater)
        .getScanWindowEndStatusCode()
        .equals(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE)) {
      resume = true;
    }
    // A repeater with no hosts, exclusions or asset groups gets the site-wide payload. As soon as
    // any one of them is set, all four go into the payload, and nulls stay null.
    if (((ScanRepeater) repeater).getHosts() == null && ((ScanRepeater) repeater).getExcludedTargets() == null && ((ScanRepeater) repeater).getIncludedAssetGroups() == null && ((ScanRepeater) repeater)
        .getExcludedAssetGroups() == null) {
      return new StartScanPayload(siteName, scheduleID, siloID, siteID, resume, repeater.getMaxExecutionMS());
    } else {
      ScanRepeater scanRepeater = ((ScanRepeater) repeater);
      DEFAULT_LOGGER.info("adding repeater with hosts.");

      Collection<IdentifiableAssetGroup> assetGroupList = m_assetGroupService.getAssetGroups();

      List<Integer> includedAssetGroups = null;
      if (null != scanRepeater.getIncludedAssetGroups()) {
        includedAssetGroups = new ArrayList<Integer>();
        // Asset group names are turned into IDs by exact name match. A name that matches no group
        // adds nothing, and one that matches several groups adds all their IDs.
        for (String assetGroupName : scanRepeater.getIncludedAssetGroups()) {
          List<IdentifiableAssetGroup> assetGroups = assetGroupList
              .stream()
              .filter(assetGroup -> assetGroup
                  .getGroupName()
                  .equals(assetGroupName))
              .collect(Collectors.toList());
          List<Integer> ids = assetGroups
              .stream()
              .map(assetGroup -> assetGroup
                  .getID()
                  .getID())
              .collect(Collectors.toList());
          includedAssetGroups.addAll(ids);
        }
      }
      List<Integer> excludedAssetGroups = null;
      if (null != scanRepeater.getExcludedAssetGroups()) {
        excludedAssetGroups = new ArrayList<Integer>();
        for (String assetGroupName : scanRepeater.getExcludedAssetGroups()) {
          List<IdentifiableAssetGroup> assetGroups = assetGroupList
              .stream()
              .filter(assetGroup -> assetGroup
                  .getGroupName()
                  .equals(assetGroupName))
              .collect(Collectors.toList());
          List<Integer> ids = assetGroups
              .stream()
              .map(assetGroup -> assetGroup
                  .getID()
                  .getID())
              .collect(Collectors.toList());
          excludedAssetGroups.addAll(ids);
        }
      }

      return new StartScanPayload(siteName, scheduleID, siloID, siteID, resume, repeater.getMaxExecutionMS(), scanRepeater.getHosts(), scanRepeater.getExcludedTargets(), includedAssetGroups,
          excludedAssetGroups);
    }
  }

  /**
   * Convert a Repeater into a Trigger to be used in quartz with Job Details
   *
   * @param identifier The JobKey received from the JobDetails to be scheduled.
   * @param repeater The Repeater to convert into a Quartz Trigger.
   * @return The converted Trigger.
   */
  private Trigger convertRepeater(JobKey identifier, Repeater repeater) {

    // The job key's name and group become the trigger's name and group.
    Trigger trigger = RepeaterConverter.convert(identifier.getName(), identifier.getGroup(), repeater);

    // Only the recurring AbstractQuartzTrigger types are adjusted; one-off SimpleTriggerImpl
    // triggers keep what RepeaterConverter set. The next fire time is the first one after this
    // moment, so a start time in the past counts from now instead of from that start. The
    // trigger's name and group come from the job key, which is why other methods rebuild a
    // TriggerKey from a job key's name and group.
    if (trigger instanceof AbstractQuartzTrigger) {
      ((AbstractQuartzTrigger) trigger).setNextFireTime(trigger.getFireTimeAfter(new GregorianCalendar().getTime()));
      ((AbstractQuartzTrigger) trigger).setMisfireInstruction(2);
    }
    return trigger;
  }

  private StringBuilder generateInfoOutputForScheduler(Scheduler scheduler, StringBuilder scheduleInfo) {
    List<? extends Trigger> triggers;
    JobDetail job;
    StartScanPayload payload;
    try {
      List<String> groups = scheduler.getJobGroupNames();
      for (String group : groups) {
        if (group.contains(SchedulerServiceConstants.SITE_BLACKOUT) || group.contains(SchedulerServiceConstants.DURATION_STOP) || group.contains(SchedulerServiceConstants.SILO_BLACKOUT)) {
          continue;
        } else {
          // The trigger-group matcher is cast to a raw type so it can list job keys. This works
          // because job and trigger groups share names.
          Set<JobKey> jobKeys = scheduler.getJobKeys((GroupMatcher) GroupMatcher.triggerGroupEquals(group));
          for (JobKey key : jobKeys) {
            job = scheduler.getJobDetail(key);
            payload = (StartScanPayload) job.getJobDataMap()
                .get("PAYLOAD");
            triggers = scheduler.getTriggersOfJob(key);
            for (Trigger trigger : triggers) {
              TriggerKey repeaterTriggerKey = new TriggerKey(key.getName(), payload
                  .getSiteID()
                  .toString());
              // Paused schedules are left out of the printout. Any error stops the listing for
              // this scheduler and is only logged.
              if (scheduler
                  .getTriggerState(repeaterTriggerKey)
                  .toString()
                  .equals("PAUSED"))
                continue;
              outputLine(scheduleInfo, key, payload, trigger);

            }
          }
        }
      }
    } catch (Throwable e) {
      DEFAULT_LOGGER.error("Unable to print schedule.", e);
    }
    return scheduleInfo;
  }

  private void outputLine(StringBuilder scheduleInfo, JobKey key, StartScanPayload payload, Trigger trigger) throws Throwable {
    // The site name is read inside an AdminSiloTask for the payload's silo.
    String siteName = new AdminSiloTask<>("SchedulerService.getSiteName", payload.getSiloID(), () -> m_siteService.getSiteName(payload.getSiteID())).runSynchronously();
    // Printing also removes scan jobs whose site no longer exists, as a side effect.
    if (siteName == null) {
      DEFAULT_LOGGER.info("Removing schedule which has no site associated with it.", forSite(payload.getSiteID()), forSilo(payload.getSiloID()));
      removeJob(payload.getSiloID(), key);
      return;
    }
    Repeater repeater = trigger instanceof SimpleTrigger ? getOneTimeScanRepeater(payload, trigger) : getScanRepeater(payload, trigger);

    Schedule schedule = new Schedule();
    schedule.addRepeater(repeater);

    long timeToNextRun = getTimeToNextRun(repeater
        .getNextRunTime()
        .getTime());
    timeToNextRun = timeToNextRun / 1000L;
    String scanName = "Scan " + siteName + " [SiloID: " + payload.getSiloID() + "] [SiteID: " + payload.getSiteID() + "]";
    scheduleInfo.append(String.format("| %-70s | %-22s | %-12s | %-60s |%n",
        scanName,
        SCHEDULE_DATE_FORMAT.format(repeater
            .getNextRunTime()
            .getTime()),
        hms(timeToNextRun, true),
        schedule));

  }

  private StringBuilder generateInfoOutputForBlackout(Scheduler scheduler, StringBuilder scheduleInfo) {
    List<? extends Trigger> triggers;
    JobDetail job;
    BlackoutJobPayload payload;
    String siteID = "";
    boolean blackoutActive = false;
    try {
      List<String> groups = scheduler.getJobGroupNames();
      for (String group : groups) {
        if (group.contains(SchedulerServiceConstants.SITE_BLACKOUT)) {
          Set<JobKey> jobKeys = scheduler.getJobKeys((GroupMatcher) GroupMatcher.triggerGroupEquals(group));
          for (JobKey key : jobKeys) {
            if (key
                .getName()
                .contains(SchedulerServiceConstants.BLACKOUT_END))
              continue;
            job = scheduler.getJobDetail(key);
            payload = (BlackoutJobPayload) job.getJobDataMap()
                .get("PAYLOAD");
            triggers = scheduler.getTriggersOfJob(key);
            for (Trigger trigger : triggers) {
              TriggerKey blackoutTriggerKey = new TriggerKey(key.getName(), payload
                  .getSiteID()
                  .toString() + SchedulerServiceConstants.SITE_BLACKOUT);
              if (scheduler
                  .getTriggerState(blackoutTriggerKey)
                  .toString()
                  .equals("PAUSED"))
                continue;
              if (group.contains(SchedulerServiceConstants.BLACKOUT_SITE_MONITOR)) {
                // The site ID is taken from the group name by stripping the suffix, and must parse
                // as an integer below.
                siteID = group.replace(SchedulerServiceConstants.BLACKOUT_SITE_MONITOR, "");
              } else if (group.contains(SchedulerServiceConstants.SITE_BLACKOUT)) {
                siteID = group.replace(SchedulerServiceConstants.SITE_BLACKOUT, "");
              }
              if (trigger
                  .getJobKey()
                  .getName()
                  .contains(SchedulerServiceConstants.BLACKOUT_END))
                continue;
              String blackoutInfo = "Site Blackout [SiloID: " + payload.getSiloID() + "] [SiteID: " + siteID + "]";
              ScanBlackoutID blackoutID = new ScanBlackoutID((Integer.parseInt(trigger
                  .getJobKey()
                  .getName())));
              // The scheduler's name is used as the silo ID.
              SiloID siloID = new SiloID(scheduler.getSchedulerName());
              SiteID siteIDNew = new SiteID(Integer.parseInt(siteID));
              blackoutActive = checkForSiteBlackoutWithBlackoutID(siloID, siteIDNew, blackoutID);
              buildBlackoutString(scheduler, blackoutInfo, trigger, payload, blackoutActive, scheduleInfo);
            }
          }
        }
        if (group.contains(SchedulerServiceConstants.SILO_BLACKOUT)) {
          Set<JobKey> jobKeys = scheduler.getJobKeys((GroupMatcher) GroupMatcher.triggerGroupEquals(group));
          for (JobKey key : jobKeys) {
            if (key
                .getName()
                .contains(SchedulerServiceConstants.BLACKOUT_END))
              continue;
            job = scheduler.getJobDetail(key);
            payload = (BlackoutJobPayload) job.getJobDataMap()
                .get("PAYLOAD");
            triggers = scheduler.getTriggersOfJob(key);
            for (Trigger trigger : triggers) {
              TriggerKey blackoutTriggerKey = new TriggerKey(key.getName(), SchedulerServiceConstants.SILO_BLACKOUT);
              if (scheduler
                  .getTriggerState(blackoutTriggerKey)
                  .toString()
                  .equals("PAUSED"))
                continue;
              String blackoutInfo = "Global Blackout [SiloID: " + payload.getSiloID() + "]";
              SiloID siloID = new SiloID(scheduler.getSchedulerName());
              String blackoutID = key.getName();
              String subBlackoutID = blackoutID.replace(SchedulerServiceConstants.SILO_BLACKOUT, "");
              blackoutActive = checkForSiloBlackout(siloID, subBlackoutID);
              buildBlackoutString(scheduler, blackoutInfo, trigger, payload, blackoutActive, scheduleInfo);
            }
          }
        }
      }
    } catch (Throwable e) {
      DEFAULT_LOGGER.error("Unable to print schedule.", e);
    }
    return scheduleInfo;
  }

  private void buildBlackoutString(Scheduler scheduler, String blackoutInfo, Trigger trigger, BlackoutJobPayload payload, boolean status, StringBuilder scheduleInfo) {
    Repeater repeater = null;
    Date nextRunTime = null;
    long timeToNextRun = -1;
    // Monitor triggers get no next run time, so the printout shows "N/A" for them.
    if (!(trigger
        .getJobKey()
        .getGroup()
        .contains(SchedulerServiceConstants.BLACKOUT_SITE_MONITOR)) && !(trigger
        .getJobKey()
        .getGroup()
        .contains(SchedulerServiceConstants.BLACKOUT_SILO_MONITOR))) {
      nextRunTime = new Date(trigger
          .getNextFireTime()
          .getTime() + SchedulerServiceConstants.BLACKOUT_DELAY);
      timeToNextRun = getTimeToNextRun(trigger.getNextFireTime()) + SchedulerServiceConstants.BLACKOUT_DELAY;
      timeToNextRun = timeToNextRun / 1000L;
    }
    GregorianCalendar startTimeCalendar = new GregorianCalendar();
    if (trigger
        .getJobKey()
        .getGroup()
        .contains(SchedulerServiceConstants.BLACKOUT_SITE_MONITOR) || trigger
        .getJobKey()
        .getGroup()
        .contains(SchedulerServiceConstants.BLACKOUT_SILO_MONITOR)) {
      Date date = new Date(trigger
          .getStartTime()
          .getTime() + SchedulerServiceConstants.BLACKOUT_DELAY - payload.getDuration());
      startTimeCalendar.setTime(date);
    } else
      startTimeCalendar.setTime(new Date(trigger
          .getStartTime()
          .getTime() + SchedulerServiceConstants.BLACKOUT_DELAY));
    if (trigger instanceof SimpleTriggerImpl) {
      repeater = new DailyRepeater(startTimeCalendar, 0);
    }
    if (trigger instanceof AbstractQuartzTrigger) {
      char repType = 0;
      if (trigger instanceof DailyTrigger) {
        repType = 'D';
      } else if (trigger instanceof WeeklyTrigger) {
        repType = 'W';
      } else if (trigger instanceof HourlyTrigger) {
        repType = 'H';
      } else if (trigger instanceof MonthlyDateTrigger) {
        repType = 'M';
      } else if (trigger instanceof MonthlyDayTrigger) {
        repType = 'K';
      }
      int interval = ((AbstractQuartzTrigger) trigger).getRepeatInterval();
      repeater = getRepeaterType(repType, interval, startTimeCalendar, null);
    }
    BlackoutRepeater blackoutRepeater = new BlackoutRepeater(repeater);

    scheduleInfo.append(String.format(BLACKOUT_COLUMN_FORMAT,
        blackoutInfo,
        status,
        nextRunTime == null ? "N/A" : SCHEDULE_DATE_FORMAT.format(nextRunTime),
        timeToNextRun == -1 ? "N/A" : hms(timeToNextRun, true),
        blackoutRepeater));
  }

  private ScanRepeater getScanRepeater(StartScanPayload payload, Trigger trigger) throws SQLException, DataStoreException {
    char repType = 0;
    int interval = -1;
    if (trigger instanceof AbstractQuartzTrigger) {
      if (trigger instanceof DailyTrigger) {
        repType = 'D';
      } else if (trigger instanceof WeeklyTrigger) {
        repType = 'W';
      } else if (trigger instanceof HourlyTrigger) {
        repType = 'H';
      } else if (trigger instanceof MonthlyDateTrigger) {
        repType = 'M';
      } else if (trigger instanceof MonthlyDayTrigger) {
        repType = 'K';
      }
      interval = ((AbstractQuartzTrigger) trigger).getRepeatInterval();
    }

    Date startDate = trigger.getStartTime();
    Date endDate = (Date) trigger.getEndTime();

    Timestamp endTime = null;
    if (endDate != null) {
      endTime = new Timestamp(Long.parseLong(String.valueOf(endDate.getTime())));
    }
    // "C" (continue) when resumable, "S" otherwise. The duration is only set for time-limited
    // payloads.
    String scanWindowEndMode = payload.isResumable() ? "C" : "S";
    long maxExecution = 0L;
    ScanRepeaterType statusCode = ScanRepeaterType.fromID(scanWindowEndMode);
    if (payload.isTimeLimited()) {
      maxExecution = payload.getDuration();
    }
    final GregorianCalendar startTimeCalendar = new GregorianCalendar();
    startTimeCalendar.setTime(startDate);
    // The calendars use the JVM default zone with milliseconds zeroed. The stored timezone is
    // applied by the caller afterwards.
    startTimeCalendar.set(14, 0);
    final GregorianCalendar endTimeCalendar;
    if (endTime != null) {
      endTimeCalendar = new GregorianCalendar();
      endTimeCalendar.setTime(endTime);
      endTimeCalendar.set(14, 0);
    } else {
      endTimeCalendar = null;
    }

    Repeater repeater = getRepeaterType(repType, interval, startTimeCalendar, endTimeCalendar);
    if (maxExecution > 0L) {
      repeater.setMaxExecutionMS(maxExecution);
    }
    ScanRepeater scanRepeater = new ScanRepeater(repeater);
    scanRepeater.setScanWindowEndStatusCode(statusCode);
    return scanRepeater;
  }

  private ScanRepeater getOneTimeScanRepeater(StartScanPayload payload, Trigger trigger) {
    Date startDate = trigger.getStartTime();
    final GregorianCalendar startTimeCalendar = new GregorianCalendar();
    startTimeCalendar.setTime(startDate);
    DailyRepeater repeater = new DailyRepeater(startTimeCalendar, 0);
    ScanRepeater scanRepeater = new ScanRepeater(repeater);

    if (payload.isTimeLimited()) {
      scanRepeater.setMaxExecutionMS(payload.getDuration());
    }
    return scanRepeater;
  }

  private LinkedHashSet<JobKey> getJobKeys(SiteID siteID, SiloID siloID) {
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    LinkedHashSet<JobKey> jobKeys = new LinkedHashSet<>();
    if (scheduler != null) {
      try {
        Set<JobKey> tempKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID.toString()));
        List<JobKey> keys = new ArrayList<>(tempKeys);
        // Job names in a site's scan group are schedule IDs and are sorted as numbers, so "10"
        // comes after "9". Any non-numeric name in this group makes Integer.valueOf throw
        // NumberFormatException. The LinkedHashSet keeps the sorted order for getSiteSchedule.
        Collections.sort(keys, new Comparator<JobKey>() {
          @Override
          public int compare(JobKey jobKey1, JobKey jobKey2) {
            return Integer
                .valueOf(jobKey1.getName())
                .compareTo(Integer.valueOf(jobKey2.getName()));
          }
        });
        Set<JobKey> newKeys = new LinkedHashSet<>(keys);
        jobKeys = (LinkedHashSet<JobKey>) newKeys;
      } catch (SchedulerException e) {
        DEFAULT_LOGGER.info("[SiloID: " + siloID + "] Error retrieving JobKeys for site: " + siteID);
      }
    } else {
      DEFAULT_LOGGER.info("[SiloID: " + siloID + "] Scheduler not found for site: " + siteID);
    }
    return jobKeys;
  }

  private Repeater getRepeaterType(char repType, int interval, GregorianCalendar startTimeCalendar, GregorianCalendar endTimeCalendar) {
    Repeater repeater;
    // D, W, M, K and H map to daily, weekly, monthly by date, monthly by day and hourly. Any other
    // code gives null.
    switch (repType) {
      case 'D':
        repeater = new DailyRepeater(startTimeCalendar, endTimeCalendar, interval);
        break;
      case 'W':
        repeater = new WeeklyRepeater(startTimeCalendar, endTimeCalendar, interval);
        break;
      case 'M':
        repeater = new MonthlyRepeater(startTimeCalendar, endTimeCalendar, interval, true);
        break;
      case 'K':
        repeater = new MonthlyRepeater(startTimeCalendar, endTimeCalendar, interval, false);
        break;
      case 'H':
        repeater = new HourlyRepeater(startTimeCalendar, endTimeCalendar, interval);
        break;
      default:
        repeater = null;
    }
    return repeater;
  }

  private ScanRepeater getAdhocScanRepeater(SiteID siteID, JobKey key, StartScanPayload payload, Trigger trigger, boolean status, SiloID siloID) throws InvalidAddressException {
    ScanRepeater scanRepeater;
    ScanScheduleID scanScheduleID = (ScanScheduleID) new ScanScheduleID(Integer.valueOf(key.getName()));
    ScanTemplateID templateID = m_scanConfigRepository.getScheduledScanTemplate(scanScheduleID, siteID);
    EngineID engineID = m_scanConfigRepository.getEngineForScheduledScan(scanScheduleID, siteID);
    TimezoneID timezoneID = m_scanConfigRepository.getTimezoneForSchedule(scanScheduleID, siteID);
    Date startDate = trigger.getStartTime();
    final GregorianCalendar startTimeCalendar = new GregorianCalendar();
    startTimeCalendar.setTime(startDate);

    // A one-off schedule is shown as a DailyRepeater with interval 0 at the trigger's start time.
    Repeater repeater = new DailyRepeater(startTimeCalendar, 0);

    scanRepeater = new ScanRepeater(repeater);
    scanRepeater.setEnabled(!status);
    if (payload.isTimeLimited()) {
      scanRepeater.setMaxExecutionMS(payload.getDuration());
    }
    if (engineID != null) {
      scanRepeater.setEngine(engineID);
    }
    if (templateID != null) {
      scanRepeater.setTemplate(templateID.getID());
    }

    // Without a stored timezone, the zone of the start calendar is used, which is the JVM default.
    if (timezoneID != null && !Strings.isNullOrEmpty(timezoneID.getID())) {
      scanRepeater.setTimezoneID(timezoneID);
    } else {
      scanRepeater.setTimezoneID(new TimezoneID(scanRepeater
          .getStartTime()
          .getTimeZone()
          .getID()));
    }
    scanRepeater.setScanName(m_scanConfigRepository.getScanName(scanScheduleID, siteID));
    if (payload.getHostsPayload() != null) {
      setScanScheduleTargets(payload, scanRepeater);
    }
    scanRepeater.setScheduleID(scanScheduleID);
    return scanRepeater;
  }

  private ScanRepeater getScanRepeater(SiteID siteID, JobKey key, StartScanPayload payload, Trigger trigger, boolean status) throws SQLException, DataStoreException {

    ScanScheduleID scanScheduleID = new ScanScheduleID(Integer.valueOf(trigger
        .getKey()
        .getName()));
    TimezoneID timezoneID = m_scanConfigRepository.getTimezoneForSchedule(scanScheduleID, siteID);
    ScanTemplateID templateID = m_scanConfigRepository.getScheduledScanTemplate(scanScheduleID, siteID);
    EngineID engineID = m_scanConfigRepository.getEngineForScheduledScan(scanScheduleID, siteID);

    ScanRepeater scanRepeater = getScanRepeater(payload, trigger);
    scanRepeater.setEnabled(!status);

    if (payload.getHostsPayload() != null) {
      setScanScheduleTargets(payload, scanRepeater);
    }
    if (templateID != null) {
      scanRepeater.setTemplate(templateID.getID());
    }
    if (engineID != null) {
      scanRepeater.setEngine(engineID);
    }
    if (timezoneID != null && !Strings.isNullOrEmpty(timezoneID.getID())) {
      scanRepeater.setTimezoneID(timezoneID);
    } else {
      scanRepeater.setTimezoneID(new TimezoneID(scanRepeater
          .getStartTime()
          .getTimeZone()
          .getID()));
    }
    scanRepeater.setScanName(m_scanConfigRepository.getScanName(scanScheduleID, siteID));
    scanRepeater.setScheduleID(scanScheduleID);
    return scanRepeater;
  }

  private void setScanScheduleTargets(StartScanPayload payload, ScanRepeater scanRepeater) {
    if (payload
        .getHostsPayload()
        .getIncludedTargets() != null) {
      scanRepeater.setHosts(payload
          .getHostsPayload()
          .getIncludedTargets());
    }
    if (payload
        .getHostsPayload()
        .getExcludedTargets() != null) {
      scanRepeater.setExcludedTargets(payload
          .getHostsPayload()
          .getExcludedTargets());
    }
    if (payload
        .getHostsPayload()
        .getIncludedAssetGroups() != null) {
      List<String> assetGroups = new ArrayList<String>();
      for (Integer assetGroupID : payload
          .getHostsPayload()
          .getIncludedAssetGroups()) {
        // This is the reverse of buildScanJobContext: stored IDs become group names again. An ID
        // of a group that no longer exists adds no name.
        assetGroups.addAll((Collection<? extends String>) m_assetGroupService
            .getAssetGroups()
            .stream()
            .filter(assetGroup -> Objects.equals(assetGroup
                .getID()
                .getID(), assetGroupID))
            .map((assetGroup -> assetGroup.getGroupName()))
            .collect(Collectors.toList()));
      }
      scanRepeater.setIncludedAssetGroups(assetGroups);
    }
    if (payload
        .getHostsPayload()
        .getExcludedAssetGroups() != null) {
      List<String> assetGroups = new ArrayList<String>();
      for (Integer assetGroupID : payload
          .getHostsPayload()
          .getExcludedAssetGroups()) {
        assetGroups.addAll((Collection<? extends String>) m_assetGroupService
            .getAssetGroups()
            .stream()
            .filter(assetGroup -> Objects.equals(assetGroup
                .getID()
                .getID(), assetGroupID))
            .map((assetGroup -> assetGroup.getGroupName()))
            .collect(Collectors.toList()));
      }
      scanRepeater.setExcludedAssetGroups(assetGroups);
    }
  }

  private JobDetail getJobDetail(SiloID siloID, JobKey key) throws SchedulerException {
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    if (scheduler == null) {
      throw new IllegalStateException("No scheduler by the name of " + siloID.getID() + " exists.");
    }
    return scheduler.getJobDetail(key);
  }

  private boolean checkForSiloBlackout(SiloID siloID, String blackoutID) {
    nonNullValue(siloID, "siloID cannot be null");
    boolean found = false;
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);

    try {
      Set<JobKey> blackoutJobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(SchedulerServiceConstants.SILO_BLACKOUT));

      for (JobKey blackoutKey : blackoutJobKeys) {
        // A silo blackout counts as running if its end job exists in the silo group or if a
        // monitor job with the bare ID exists.
        if (blackoutKey
            .getName()
            .equals((blackoutID + SchedulerServiceConstants.BLACKOUT_END))) {
          found = true;
        }
      }
      blackoutJobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(SchedulerServiceConstants.BLACKOUT_SILO_MONITOR));

      for (JobKey blackoutKey : blackoutJobKeys) {
        if (blackoutKey
            .getName()
            .equals(blackoutID)) {
          found = true;
        }
      }
    } catch (Throwable e) {
      DEFAULT_LOGGER.error(format("Failed to check for blackouts.", forSilo(siloID)), e);
    }
    return found;
  }

  private boolean checkForSiteBlackoutWithBlackoutID(SiloID siloID, SiteID siteID, ScanBlackoutID blackoutID) {
    nonNullValue(siloID, "siloID cannot be null");
    nonNullValue(siteID, "siteID cannot be null");
    boolean found = false;
    Scheduler scheduler = m_pooledScheduler.lookup(siloID);
    try {
      Set<JobKey> blackoutJobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(siteID
          .toString() + SchedulerServiceConstants.SITE_BLACKOUT));
      for (JobKey blackoutKey : blackoutJobKeys) {
        // The site blackout is running only if a BLACKOUT_END job for the ID exists.
        if (blackoutKey
            .getName()
            .contains(blackoutID.toString())) {
          if (blackoutKey
              .getName()
              .contains(SchedulerServiceConstants.BLACKOUT_END)) {
            found = true;
          }
        }
      }
    } catch (Throwable e) {
      DEFAULT_LOGGER.error(format("Failed to check for blackouts.", forSilo(siloID), forSite(siteID)), e);
    }
    return found;
  }

  private boolean repeatersAreEnabled(Repeater a, Repeater b) {
    return a.isEnabled() && b.isEnabled();
  }
}
