package com.belbeno.scheduler;

/**
 * Where a job handler keeps the schedules of its jobs; a handler without one returns null.
 */
public interface IScheduleDataStore
{
}
