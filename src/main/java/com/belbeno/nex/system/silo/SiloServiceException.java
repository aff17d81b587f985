package com.belbeno.nex.system.silo;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

/**
 * Failure of the silo service, with the error code that names its localized message.
 */
public class SiloServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	private ErrorCode m_errorCode = ErrorCode.SILO_REFERENCED;
	private Object[] m_args = new Object[0];

	/**
	 * The exception keeps the default error code.
	 */
	public SiloServiceException(Throwable cause)
	{
		super(cause);
	}

	public SiloServiceException(ErrorCode errorCode, String message, Throwable cause)
	{
		super(message, cause);
		m_errorCode = errorCode;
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
