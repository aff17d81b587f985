package com.belbeno.scheduler;

/**
 * A job that the scheduler runs on its schedule, through the job handler that accepts it.
 */
public interface IJob
{
   /**
    * @return the ID under which the scheduler knows this job.
    */
   String getUniqueID();

   /**
    * @return the name of the job that users see.
    */
   String getDisplayName();

   /**
    * @return when the job runs.
    */
   Schedule getSchedule();
}
