package com.belbeno.nex.system.silo;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

/**
 * Failure of the silo service. The error code and arguments are set only by the error code constructor.
 */
public class SiloServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	private ErrorCode m_errorCode;
	private Object[] m_args;

	public SiloServiceException(Throwable cause)
	{
		super(cause);
	}

	public SiloServiceException(ErrorCode errorCode, String message, Object... args)
	{
		super(message);
		m_errorCode = errorCode;
		m_args = args;
	}

	public ErrorCode getErrorCode()
	{
		return m_errorCode;
	}

	public Object[] getArguments()
	{
		return m_args;
	}

	/**
	 * Each code carries the ErrorCategory it is filed under.
	 */
	public enum ErrorCode implements IErrorCode
	{
		SILO_REFERENCED(ErrorCategory.CONFLICTING_DATA),
		INVALID_MERCHANT_TYPE(ErrorCategory.INVALID_DATA);

		private ErrorCategory m_category;

		ErrorCode(ErrorCategory category)
		{
			m_category = category;
		}

		@Override
		public ErrorCategory getCategory()
		{
			return m_category;
		}

		@Override
		public String getErrorName()
		{
			return "silo.errorcode." + name().toLowerCase();
		}
	}
}
