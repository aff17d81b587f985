/*
 * Keeps one scheduler per silo in step with the silo's lifecycle. When a silo is saved, it has the
 * scheduler service set up that silo's scheduler and then stores four collaborators in that
 * scheduler's context under fixed string keys. When a silo is deleted, it removes that silo's
 * scheduler. The collaborators are taken once at construction and shared by every silo's
 * scheduler.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.ISiloPostDeleteHook;
import com.belbeno.nex.system.silo.ISiloPostSaveHook;

import org.quartz.SchedulerException;

public class SchedulerSiloHooks implements ISiloPostSaveHook, ISiloPostDeleteHook
{
    private Object                m_pauseQueueCollection;
    private Object                m_scanService;
    private SchedulerService      m_schedulerService;
    private IScheduleExecutor     m_scheduleExecutor;


    public SchedulerSiloHooks(
            Object scanService,
            Object pauseQueueCollection,
            SchedulerService schedulerService,
            IScheduleExecutor scheduleExecutor
    )
    {
        m_pauseQueueCollection = pauseQueueCollection;
        m_scanService = scanService;
        m_schedulerService = schedulerService;
        m_scheduleExecutor = scheduleExecutor;

    }


    @Override
    public void siloDelete(SiloID siloID)
    {
        m_schedulerService.removeScheduler(siloID);
    }


    @Override
    public void siloSaved(SiloID siloID)
    {
        // Runs before the context writes, so they go to the scheduler set up for this silo.
        m_schedulerService.initializeScheduler(siloID);
        try
        {
            // Each put looks the scheduler up again by silo ID and stores its value under the
            // given string key.
            m_schedulerService.getScheduler(siloID).getContext().put("pauseQueueCollection", m_pauseQueueCollection);
            m_schedulerService.getScheduler(siloID).getContext().put("scanService", m_scanService);
            m_schedulerService.getScheduler(siloID).getContext().put("schedulerService", m_schedulerService);
            m_schedulerService.getScheduler(siloID).getContext().put("executor", m_scheduleExecutor);
            
        }
        catch (SchedulerException e)
        {
            // An exception from any put skips the puts after it, and it is only logged, so the
            // save hook still returns normally.
            LoggerConstants.DEFAULT_LOGGER.error("Unable to set scan service for silo " + siloID, e);
        }
    }    
    
}
