/*
 * Checked exception carrying only a message, thrown when an ICS subscription check fails.
 */
package com.belbeno.nexpose.scheduler;

public class ScheduleExportException extends Exception
{
	public ScheduleExportException(String exceptionMessage)
	{
		super(exceptionMessage);
	}
}
