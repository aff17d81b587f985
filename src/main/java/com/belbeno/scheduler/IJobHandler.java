package com.belbeno.scheduler;

/**
 * Runs the jobs that it accepts.
 */
public interface IJobHandler
{
   /**
    * @return whether this handler runs the job.
    */
   boolean accept(IJob job);

   /**
    * Runs the job.
    *
    * @return a job to run next, or null.
    */
   IJob execute(Scheduler scheduler, IJob job) throws JobExecutionException;

   /**
    * @return whether the handler starts threads of its own, so that the scheduler need not run it
    * on one.
    */
   boolean isNaturallyThreaded();

   /**
    * @return the store of the schedules of the handler's jobs, or null.
    */
   IScheduleDataStore getDataStore();
}
