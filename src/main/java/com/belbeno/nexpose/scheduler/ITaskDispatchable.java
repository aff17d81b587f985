/*
 * A runnable task with a payload of type P that yields R when dispatched and counts retries.
 */
package com.belbeno.nexpose.scheduler;

public interface ITaskDispatchable<P, R> extends Runnable {
	R dispatch();
	P getPayload();
	boolean isErrorRecorded();
	int retryCount();
	void incrementRetry();
	String getName();
}
