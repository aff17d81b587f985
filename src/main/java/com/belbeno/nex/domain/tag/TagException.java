package com.belbeno.nex.domain.tag;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

/**
 * Failure of a tag operation, with the error code that names its localized message.
 */
public class TagException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final ErrorCode m_errorCode;
	private final Object[] m_args;

	public TagException(ErrorCode errorCode, String message, Object... args)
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
		TAG_NOT_FOUND(ErrorCategory.NOT_FOUND),
		TAG_NAME_CONFLICTS(ErrorCategory.CONFLICTING_DATA),
		TAG_TYPE_MISMATCH(ErrorCategory.INVALID_DATA),
		INVALID_TAG_TYPE(ErrorCategory.INVALID_DATA);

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
			return "tag.errorcode." + name().toLowerCase();
		}
	}
}
