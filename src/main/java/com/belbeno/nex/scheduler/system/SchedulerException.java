package com.belbeno.nex.scheduler.system;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

/**
 * Failure of the system scheduler: of a maintenance or backup schedule.
 */
public class SchedulerException extends Exception
{
	private static final long serialVersionUID = 1L;

	private ErrorCode m_errorCode;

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

	public SchedulerException(ErrorCode errorCode, String message)
	{
		super(message);
		m_errorCode = errorCode;
	}

	/**
	 * @return The code of the error, or {@code null} when the exception has none.
	 */
	public ErrorCode getErrorCode()
	{
		return m_errorCode;
	}

	/**
	 * What is wrong with a system schedule.
	 */
	public enum ErrorCode implements IErrorCode
	{
		ENABLED,
		START_DATE,
		REPEAT_INTERVAL,
		SCHEDULE_TYPE,
		PLATFORM_INDEPENDENT,
		NON_BACKUP_RESOURCE,
		NON_MAINTENANCE_RESOURCE,
		MAINTENANCE_CLEAN,
		MAINTENANCE_COMPRESSION,
		MAINTENANCE_REINDEX,
		MAINTENANCE_MUST_PERFORM_TASK;

		@Override
		public ErrorCategory getCategory()
		{
			return ErrorCategory.INVALID_DATA;
		}

		@Override
		public String getErrorName()
		{
			return "scheduler.errorcode." + name().toLowerCase();
		}
	}
}
