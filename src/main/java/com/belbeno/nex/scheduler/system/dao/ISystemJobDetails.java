package com.belbeno.nex.scheduler.system.dao;

/**
 * The details of a scheduled system job, which stops the local scans while it runs.
 */
public interface ISystemJobDetails
{
	/**
	 * @return The name of the job, such as "Maintenance".
	 */
	String getName();

	/**
	 * @return Whether local scans are paused, rather than waited for, before the job runs.
	 */
	boolean shouldPauseLocalScans();

	/**
	 * @return The minutes after the scheduled time within which the job may still start.
	 */
	int getCancellationWindow();
}
