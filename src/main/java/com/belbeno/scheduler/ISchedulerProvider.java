package com.belbeno.scheduler;

/**
 * Provides the scheduler of jobs.
 */
public interface ISchedulerProvider
{
   Scheduler getScheduler();
}
