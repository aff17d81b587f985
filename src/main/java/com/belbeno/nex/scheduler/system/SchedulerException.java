package com.belbeno.nex.scheduler.system;

/**
 * Failure of the system scheduler.
 */
public class SchedulerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SchedulerException(String message)
	{
		super(message);
	}

	public SchedulerException(Throwable cause)
	{
		super(cause);
	}

	public SchedulerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
