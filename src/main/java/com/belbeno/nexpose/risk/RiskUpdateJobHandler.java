/*
 * Runs RiskUpdateJob instances. It rejects other job types and skips the run unless today's day of
 * the year is a multiple of the configured day interval. Otherwise it invokes the risk service's
 * temporal score update inside an admin task for the job's silo. Failures from the update are
 * rethrown as JobExecutionException.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.IJobHandler;
import com.belbeno.scheduler.IScheduleDataStore;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Scheduler;

import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

/**
 * Job handler for temporal score updates.
 */
public class RiskUpdateJobHandler implements IJobHandler
{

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
    public IJob execute(Scheduler scheduler, IJob job) throws JobExecutionException
    {
        if(!accept(job))
        {
            throw new JobExecutionException("Unsupported job for this handler: " + job.toString());
        }
        // The interval comes from the com.belbeno.risk.recalculation.interval system property,
        // default 1. Math.max lifts zero or negative values to 1, so the modulo below never
        // divides by zero. A non-numeric value makes parseInt throw before the try block, so that
        // exception is not wrapped.
        int currentDay, dayInterval = Math.max(1, Integer.parseInt(System.getProperty("com.belbeno.risk.recalculation.interval", "1")));
        // With an interval of 3, day 9 runs and day 10 is skipped. DAY_OF_YEAR restarts at 1 each
        // January, so the gap across a year end can differ from the interval.
        if((currentDay = new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR)) % dayInterval != 0)
        {
            LoggerConstants.DEFAULT_LOGGER.info("Skipping Risk Update Job");
            return null;
        }
        try
        {
            SiloID siloID = ((RiskUpdateJob)job).getSiloID();
            new AdminSiloTask("risk update job", siloID, new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    NexsharedAvoidUsingMeBeanProvider.getRiskService().updateTemporalRiskScores();
                    return null;
                }
            }).runSynchronously();
        }
        catch(Throwable error)
        {
            // Every Throwable, errors included, is wrapped, so callers of execute get a
            // JobExecutionException.
            throw new JobExecutionException(error);
        }
        return null;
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
        return job instanceof RiskUpdateJob;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash comes from the class name, which matches equals treating every
        // RiskUpdateJobHandler as equal.
        return this.getClass().getName().hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RiskUpdateJobHandler;
    }
}
