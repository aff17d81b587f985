/*
 * Runs scheduled ReportGenerationJob instances by passing the job's report config ID to the shared
 * report generator, and returns once generateReport returns. All handler instances are
 * interchangeable, because equality and hash depend only on the class.
 */
package com.belbeno.nexpose.report;

import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.IJobHandler;
import com.belbeno.scheduler.IScheduleDataStore;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Scheduler;

public class ReportGenerationJobHandler implements IJobHandler
{
    public boolean isNaturallyThreaded()
    {
        return true;
    }

    @Override
    public IJob execute( Scheduler scheduler, IJob job ) throws JobExecutionException
    {
        // accept is checked again here so that a job of the wrong type fails with a scheduler
        // exception rather than a ClassCastException at the cast below.
        if (!accept(job))
        {
            throw new JobExecutionException("Unsupported job for this handler: " + job.toString());
        }

        try
        {
            ReportConfigID reportID = ((ReportGenerationJob) job).getReportID();
            NexsharedAvoidUsingMeBeanProvider.getReportGenerator().generateReport(reportID);

            // Returns null after generation; no job object is handed back to the scheduler.
            return null;
        }
        catch (Exception e)
        {
            // Only the exception's toString text is kept, so the original stack trace and cause do
            // not reach the scheduler.
            throw new JobExecutionException(e.toString());
        }
    }

    public IScheduleDataStore getDataStore()
    {
        return null;
    }

    @Override
    public boolean accept( IJob job )
    {
        return job instanceof ReportGenerationJob;
    }

    @Override
    public int hashCode()
    {
        // All instances of the same handler class share one hash code
        return getClass().getName().hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        // Since hashCode is always the same for instances of ReportGenerationJobHandler, we want to consider them all equal
        return obj instanceof ReportGenerationJobHandler;
    }
}
