/*
 * Base handler that keeps one class-wide running flag per retention job. Its accept refuses every
 * job, its execute always throws, and it has no data store.
 */
package com.belbeno.nexpose.maintenance;

import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.IJobHandler;
import com.belbeno.scheduler.IScheduleDataStore;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Scheduler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractRetentionJobHandler implements IJobHandler
{
    /**
     * Keys are compared by the job's unique ID, so all jobs with the same ID share one flag.
     */
    private static ConcurrentHashMap<AbstractRetentionJob, AtomicBoolean> ms_running;

    static
    {
        ms_running = new ConcurrentHashMap<AbstractRetentionJob, AtomicBoolean>();
    }

    @Override
    public boolean accept(IJob job)
    {
        return false;
    }

    public boolean isNaturallyThreaded()
    {
        return false;
    }

    @Override
    public IJob execute(Scheduler scheduler, IJob job) throws JobExecutionException
    {
        throw new UnsupportedOperationException();
    }

    public IScheduleDataStore getDataStore()
    {
        return null;
    }
    
    protected static synchronized boolean isRunning(AbstractRetentionJob job)
    {
        // putIfAbsent first gives an unseen job a false flag, so the get never returns null.
        // Making the method synchronized serializes it with setRunning.
        ms_running.putIfAbsent(job, new AtomicBoolean(false));
        return ms_running.get(job).get();
    }
    
    protected static synchronized void setRunning(AbstractRetentionJob job, boolean running)
    {
        ms_running.putIfAbsent(job, new AtomicBoolean(false));
        ms_running.get(job).getAndSet(running);
    }
}
