/*
 * Accepts a dispatchable task for execution by an implementation.
 */
package com.belbeno.nexpose.scheduler;

public interface IScheduleExecutor {
	public void execute(ITaskDispatchable<?,?> task);
}
