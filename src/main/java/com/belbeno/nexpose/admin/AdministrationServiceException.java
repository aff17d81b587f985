/*
 * Checked exception for administration failures that carries an ErrorCode and message arguments
 * through IErrorCodeException. Both constructors reject a null code, so hasErrorCode is true for
 * every instance they build. ErrorCode ties each code to an ErrorCategory and derives the error
 * name used for its message.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AdministrationServiceException extends Exception implements IErrorCodeException
{
	private ErrorCode m_errorCode = null;
	/**
	 * The varargs are copied into this list, and getArguments returns a new array from toArray on
	 * each call, so callers cannot change the stored arguments.
	 */
	private List<Object> m_arguments = new ArrayList<>();

	public AdministrationServiceException(ErrorCode errorCode, String message, Object... arguments)
	{
		super(message);
		this.m_errorCode = Objects.requireNonNull(errorCode, "The error code cannot be null");
		this.m_arguments.addAll(Arrays.asList(arguments));
	}

	public AdministrationServiceException(ErrorCode errorCode, String message, Throwable t, Object... arguments)
	{
		super(message, t);
		this.m_errorCode = Objects.requireNonNull(errorCode, "The error code cannot be null");
		this.m_arguments.addAll(Arrays.asList(arguments));
	}

	@Override
	public boolean hasErrorCode()
	{
		return m_errorCode != null;
	}

	@Override
	public IErrorCode getErrorCode()
	{
		return m_errorCode;
	}

	@Override
	public Object[] getArguments()
	{
		return m_arguments.toArray();
	}

	public enum ErrorCode implements IErrorCode
	{
		NO_CERTIFICATES_TO_IMPORT(ErrorCategory.MISSING_REQUIRED_DATA),
		COULD_NOT_IMPORT_CERTIFICATES(ErrorCategory.INVALID_DATA),
		COULD_NOT_GET_CERTIFICATES(ErrorCategory.SERVICE_ERROR),
		COULD_NOT_ADD_CERTIFICATES(ErrorCategory.SERVICE_ERROR),
		CERTIFICATE_NOT_FOUND(ErrorCategory.NOT_FOUND),
		COULD_NOT_REMOVE_CERTIFICATES(ErrorCategory.SERVICE_ERROR),
		CERTIFICATE_CHAIN_NOT_VALID(ErrorCategory.INVALID_DATA);

		private ErrorCategory m_category;

		ErrorCode(ErrorCategory category)
		{
			this.m_category = category;
		}

		public ErrorCategory getCategory()
		{
			return m_category;
		}

		public String getErrorName()
		{
			// The three service-error codes share one generic name; every other code builds its
			// name from the enum's simple class name, so CERTIFICATE_NOT_FOUND gives
			// "administration.errorcode.certificate_not_found".
			switch (this)
			{
				case COULD_NOT_GET_CERTIFICATES:
				case COULD_NOT_ADD_CERTIFICATES:
				case COULD_NOT_REMOVE_CERTIFICATES:
				{
					return "unexpected.error";
				}
				default:
				{
					return "administration." + this.getClass().getSimpleName().toLowerCase() + "." + this.name().toLowerCase();
				}
			}
		}
	}
}
