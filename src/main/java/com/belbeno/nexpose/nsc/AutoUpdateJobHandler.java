/*
 * Runs the scheduled auto-update: first the console's product and content update through the NSC
 * updater, then an update of remote scan engines. One shared instance is handed out, and execute
 * is synchronized so its runs never overlap. A content update job that is running defers the run
 * by marking the auto-update job registered with NSC as misfired. While running, that registered
 * job's running flag is raised. Progress and failures are posted as console update events when an
 * event bus is available.
 */
package com.belbeno.nexpose.nsc;

import com.google.common.eventbus.EventBus;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.nex.system.event.ConsoleUpdateEvent;
import com.belbeno.nex.system.event.ConsoleUpdateEvent.UpdateStatus;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.IJobHandler;
import com.belbeno.scheduler.IScheduleDataStore;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Scheduler;
import com.belbeno.updater.UpdateConfig;
import com.belbeno.updater.UpdateException;
import com.belbeno.updater.UpdatePackageProcessor;
import com.belbeno.updater.UpdateResult;

import java.io.IOException;

public class AutoUpdateJobHandler
    implements IJobHandler
    {
    private static AutoUpdateJobHandler ms_handler;
    
    /**
     * Created on the first call and returned on every later call.
     */
    public static AutoUpdateJobHandler getInstance()
        {
        if (null == ms_handler)
            ms_handler = new AutoUpdateJobHandler();
        return ms_handler;
        }

    private AutoUpdateJobHandler()
        {
        }

    private void fireUpdateConsoleEvent(UpdateStatus status)
    {
        // Any exception, including one from obtaining the bus, is logged and swallowed, so event
        // posting never interrupts an update.
        try
        {
            EventBus eventBus = NSCAvoidUsingMeBeanProvider.getEventBus();

            // With no bus the event is dropped without a log entry.
            if(null != eventBus)
            {
                eventBus.post(new ConsoleUpdateEvent(status));
            }
        }
        catch(Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Could not post a console update event to the event bus", e);
        }
    }
    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJobHandler#isNaturallyThreaded()
     */
    @Override
    public boolean isNaturallyThreaded()
        {
        return false;
        }

    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJobHandler#execute(com.belbeno.scheduler.Scheduler, com.belbeno.scheduler.IJob)
     */
    @Override
    public synchronized IJob execute(Scheduler scheduler, IJob job)
            throws JobExecutionException
        {
        UpdateContentJob contentJob = NSC.getUpdateContentJob();
        if (contentJob != null && contentJob.isRunning())
        {
            // The flag is set on the job held by NSC, not on the job passed in, and nothing is
            // updated on this run.
            NSC.getAutoUpdateJob().setMisfire(true);
            LoggerConstants.UPDATE_LOGGER.info("Postponing auto update until auto content update is complete.");
        }
        else
        {

            // The job type is checked only after the content check, so a deferred run never
            // reaches this test.
            if (!accept(job))
            {
                throw new JobExecutionException("Unsupported job for this handler: " + job + ".");
            }

            // Turn the running flag on.
            NSC.getAutoUpdateJob().setRunning(true);
            // The finally block clears the running flag even when the update throws.
            try
            {
                autoUpdateConsoleAndEngines((AutoUpdateJob) job);
            }
            finally
            {
                // Turn the running flag off even in exceptions cases.
                NSC.getAutoUpdateJob().setRunning(false);
            }
        }

        // Always null, whichever branch ran.
        return null;
        }

    /**
     * Retrieves auto-updates for the NSC software and remote scan engines
     * @param job The job to process
     */
    private void autoUpdateConsoleAndEngines(AutoUpdateJob job)
    {
        UpdateConfig config = job.getConfig();

        // Update the console.
        LoggerConstants.UPDATE_LOGGER.info("Updating the Security Console.");
        fireUpdateConsoleEvent(UpdateStatus.CHECK_FOR_PRODUCT_UPDATES);
        UpdatePackageProcessor updater = NSC.getUpdater();
        UpdateResult result = new UpdateResult();
        // Returning here also skips the engine update below.
        if(updater.isProcessingDisabled())
            {
            LoggerConstants.UPDATE_LOGGER.info("Update processing is disabled. Skipping scheduled update.");
            return;
            }
        try
            {
            // UpdateException and IOException are caught so the engine update still runs; other
            // exceptions leave this method, while execute still clears the running flag.
            result = updater.getUpdates(config);
            } 
        catch(UpdateException|IOException e)
            {
            LoggerConstants.UPDATE_LOGGER.warn("Security Console update failed.", e);
            fireUpdateConsoleEvent(UpdateStatus.PRODUCT_UPDATE_FAILED);
            }
        finally
            {
            // A null from getUpdates is replaced; after a caught exception result still holds the
            // empty UpdateResult from before the try.
            if (result == null)
            {
                result = new UpdateResult();
            }
            updater.logUpdateResultSummary(result, new LogContext("Update Type", "Product & Content"));
            // Posts a failure event on a FAIL status, independently of the event posted in the
            // catch block.
            if (result.getStatus() == UpdateResult.UpdateStatus.FAIL)
            {
                fireUpdateConsoleEvent(UpdateStatus.PRODUCT_UPDATE_FAILED);
            }
            }

        // Update the engines.
        LoggerConstants.UPDATE_LOGGER.info("Updating remote scan engines.");
        // Engines are updated whether or not the console update succeeded.
        NSEManager scanManager = NSC.getScanManager();
        if (scanManager == null)
            {
            LoggerConstants.UPDATE_LOGGER.warn("Scan engine manager is not available. Cannot update engines right now.");
            } else
                {
                scanManager.updateEngines(false);
                LoggerConstants.UPDATE_LOGGER.info("Updating remote scan engines is complete.");
                }
    }

    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJobHandler#getDataStore()
     */
    @Override
    public IScheduleDataStore getDataStore()
        {
        return null;
        }

    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJobHandler#accept(com.belbeno.scheduler.IJob)
     */
    @Override
    public boolean accept(IJob job)
        {
        // Any other job type makes execute throw JobExecutionException, unless a content update
        // defers the run.
        return (job instanceof AutoUpdateJob);
        }
    
    public int hashCode()
        {
        // Hashing on the class name matches equals, which treats every instance of this handler as
        // equal.
        return this.getClass().getName().hashCode();
        }
    
    public boolean equals(Object other)
        {
        if (other instanceof AutoUpdateJobHandler)
            return true;
        return false;
        }

    }
