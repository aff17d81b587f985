/*
 * Runs a scheduled Quartz job that restarts the console so that a maintenance or backup task can
 * run. On each execution it first reloads its services from the scheduler context into its fields.
 * Then, for each silo, it asks the subclass for the job details. It makes sure the local scan
 * engine is idle, either by waiting for scans to end or by pausing them, and gives up once a
 * deadline passes. When the engine is idle, it builds the matching task, queues it with the
 * maintenance manager and restarts the server.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.scheduler.system.SchedulerException;
import com.belbeno.nex.scheduler.system.SystemSchedulerService;
import com.belbeno.nex.scheduler.system.dao.ISystemJobDetails;
import com.belbeno.nex.system.silo.ISiloExecutor;
import com.belbeno.nex.system.silo.SiloService;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.nsc.maintenance.BaseMaintenanceTask;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.ScanServiceException;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Base class for {@link MaintenanceJob}s and {@link BackupJob}s that encapsulate the logic necessary to restart the
 * system and run a maintenance or backup task.
 *
 */
public abstract class SystemRestartJob implements Job {

  /**
   * These dependency fields are set through the setters and are overwritten from the scheduler
   * context on every execute call. The protected ones are also visible to subclasses.
   */
  private SiloService                  m_siloService;
  private ScanService                  m_scanService;
  protected MaintenanceManager         m_maintenanceManager;
  protected SystemSchedulerService     m_systemSchedulerService;
  private SystemRestartJobNSCProvider  m_nscProvider;

  /**
   * Time in milliseconds that both polling loops sleep between checks of the local engine, so the
   * default of 10000 means one check every 10 seconds.
   */
  private int                          m_sleepBetweenPollRequests = 10000;

  /**
   * @param systemSchedulerService
   *          the systemSchedulerService to set
   */
  public void setSystemSchedulerService(SystemSchedulerService systemSchedulerService) {
    this.m_systemSchedulerService = Contracts.nonNullValue(systemSchedulerService, "systemSchedulerService");
  }

  /**
   * @param siloService
   *          the siloService to set
   */
  public void setSiloService(SiloService siloService) {
    this.m_siloService = Contracts.nonNullValue(siloService, "silo service");
  }

  /**
   * @param scanService
   *          the scanService to set
   */
  public void setScanService(ScanService scanService) {
    this.m_scanService = Contracts.nonNullValue(scanService, "scan service");
  }

  /**
   * @param maintenanceManager
   *          the maintenanceManager to set
   */
  public void setMaintenanceManager(MaintenanceManager maintenanceManager) {
    this.m_maintenanceManager = Contracts.nonNullValue(maintenanceManager, "maintenance manager");
  }

  /**
   * Sets the {@link SystemRestartJobNSCProvider} provider to be used at runtime.
   *
   * @param nscProvider
   */
  public void setSystemRestartJobNSCProvider(SystemRestartJobNSCProvider nscProvider) {
    this.m_nscProvider = Contracts.nonNullValue(nscProvider, "system rstart job NSC povider");
  }

  /*
   * (non-Javadoc)
   * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
   */

  @Override
  public void execute(final JobExecutionContext context) {

    LoggerConstants.DEFAULT_LOGGER.info("Starting console system job.");

    // Must run before the silo loop, because the loop body uses the silo, scan, maintenance and
    // provider fields that this call fills in.
    getDependenciesFromContext(context);

    try {
      // The job details are fetched again for each silo. The pause-local-scans flag then decides
      // whether this run only waits for scans to end or actively pauses them; both paths lead to
      // the same task build and restart when they succeed.
      m_siloService.forEachSilo((ISiloExecutor) () -> {

        ISystemJobDetails jobDetails = getJobDetails();

        if (!jobDetails.shouldPauseLocalScans()) {

          if (waitForScansToFinish(context)) {
            startTask(new SystemTaskBuilder(m_nscProvider).build(jobDetails));
          }

        } else {

          // Pause the Local Scan Engine:
          if (hasPausedLocalScans(context)) {
            LoggerConstants.DEFAULT_LOGGER.info("Local scans have been successfully paused, starting scheduled {}.", jobDetails.getName().toLowerCase());
            startTask(new SystemTaskBuilder(m_nscProvider).build(jobDetails));
          }
        }
      });
    } catch (Throwable e) {
      LoggerConstants.DEFAULT_LOGGER.error("Scheduled maintenance failed to start.", e);
    }
  }

  /**
   * Subclasses supply the details for the task to run. The result is fetched several times per
   * run, and it must be a MaintenanceDetails or BackupDetails, or SystemTaskBuilder.build throws
   * IllegalArgumentException.
   */
  public abstract ISystemJobDetails getJobDetails() throws SchedulerException;

  /**
   * The task is queued with the maintenance manager first, so it is already registered when the
   * server restart is requested.
   */
  void startTask(BaseMaintenanceTask task) {
    m_maintenanceManager.addTask(task);
    LoggerConstants.DEFAULT_LOGGER.info("Scheduled {} restarting nexpose console.", task.getName().toLowerCase());
    m_nscProvider.restartServer();
  }

  /**
   * Package-private hook to change the poll interval from code in the same package.
   */
  void setSleepBetweenPollRequests(int sleepBetweenPollRequests) {
    this.m_sleepBetweenPollRequests = sleepBetweenPollRequests;
  }

  protected boolean hasPausedLocalScans(JobExecutionContext context) throws ScanServiceException,
      SiloServiceException,
      InterruptedException,
      SchedulerException {
    
    boolean isPaused = false;
    ISystemJobDetails jobDetails = getJobDetails();
    
    int cancellationWindow = jobDetails.getCancellationWindow();
    LoggerConstants.DEFAULT_LOGGER.debug("Checking for paused local scans.");

    // The deadline is the trigger's fire time plus the window in minutes. For example, a fire time
    // of 02:00 with a 30 minute window gives 02:30, and the loop polls until the clock passes
    // 02:30.
    Date date = DateUtils.addMinutes(context.getFireTime(), cancellationWindow);
    LoggerConstants.DEFAULT_LOGGER.info("Execution window for scheduled maintenance tasks ends {}.", date);
    while (date.compareTo(new Date()) > 0 || cancellationWindow == 0 /* a zero window keeps polling without limit */) {
      if (!m_scanService.isScanRunningOnLocalEngine()) {
        LoggerConstants.DEFAULT_LOGGER.info("Local scans successfully paused.");
        isPaused = true;
        break;
      }

      // While scans are still running, a pause is requested on every pass, and the next pass
      // re-checks the engine after sleeping.
      m_scanService.pauseAllLocalScans();
      LoggerConstants.DEFAULT_LOGGER.info("There are running local scans so the scheduled {} can not start.", jobDetails.getName().toLowerCase());

      Thread.sleep(m_sleepBetweenPollRequests);
    }

    // The loop only exits without isPaused when the deadline passed before the engine became idle.
    // In that case false is returned and no task is started.
    if (!isPaused) {
      LoggerConstants.DEFAULT_LOGGER.error(
          "The console was unable to pause all the scans running on the Local Scan Engine within {} minutes of the start {}. Therefore, the scheduled {} was aborted.",
          cancellationWindow,
          date,
          jobDetails.getName().toLowerCase());
    }

    return isPaused;
  }

  /**
   * Works like hasPausedLocalScans but never pauses anything. It only polls until no scan runs on
   * the local engine or the deadline derived from the fire time passes.
   */
  private boolean waitForScansToFinish(JobExecutionContext context) throws SchedulerException, InterruptedException {
    boolean isPaused = false;
    ISystemJobDetails jobDetails = getJobDetails();

    int cancellationWindow = jobDetails.getCancellationWindow();
    LoggerConstants.DEFAULT_LOGGER.debug("Checking for paused local scans.");

    Date date = DateUtils.addMinutes(context.getFireTime(), cancellationWindow);
    LoggerConstants.DEFAULT_LOGGER.info("Execution window for scheduled {} tasks ends {}.", jobDetails.getName().toLowerCase(), date);
    while (date.compareTo(new Date()) > 0 || cancellationWindow == 0 /* a zero window keeps polling without limit */) {
      if (!m_scanService.isScanRunningOnLocalEngine()) {
        LoggerConstants.DEFAULT_LOGGER.info("There are no scans running on the local engine. Scheduled {} can start.", jobDetails.getName().toLowerCase());
        isPaused = true;
        break;
      }

      LoggerConstants.DEFAULT_LOGGER.info("There are running local scans so the scheduled {} can not start.", jobDetails.getName().toLowerCase());

      Thread.sleep(m_sleepBetweenPollRequests);
    }

    if (!isPaused) {
      LoggerConstants.DEFAULT_LOGGER.error(
          "The console still has running local scans after {} minutes of the start {}. Therefore, the scheduled {} was aborted.",
          cancellationWindow,
          date,
          jobDetails.getName().toLowerCase());
    }

    return isPaused;
  }

  /**
   * Each service is read from the scheduler context under a fixed key, so those keys must match
   * the names under which the services were stored there.
   */
  private void getDependenciesFromContext(JobExecutionContext context) {
    // The services are looked up from the scheduler context.
    try {
      setSiloService((SiloService) context.getScheduler().getContext().get("siloService"));
      setScanService((ScanService) context.getScheduler().getContext().get("scanService"));
      setMaintenanceManager((MaintenanceManager) context.getScheduler().getContext().get("maintenanceManager"));
      setSystemSchedulerService((SystemSchedulerService) context.getScheduler().getContext().get("systemSchedulerService"));
      setSystemRestartJobNSCProvider((SystemRestartJobNSCProvider) context.getScheduler().getContext().get("systemRestartJobNSCProvider"));

    } catch (org.quartz.SchedulerException e) {
      LoggerConstants.DEFAULT_LOGGER.error("The scheduled maintenance task could not retrieve its dependencies.");
    }
  }

}
