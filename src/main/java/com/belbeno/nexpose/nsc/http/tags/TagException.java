/*
 * Checked exception for tag processing that carries an integer error code alongside the usual
 * message and cause. Constructors that take no code leave it at NO_ERROR (0). toString puts the
 * class name, code and message on one line, ending in "(0) null" when neither a code nor a message
 * was given.
 */
package com.belbeno.nexpose.nsc.http.tags;

/**
 * Exception relating to tag library processing.
 */
public class TagException extends Exception
{
	public static final int NO_ERROR = 0;
	public static final int BAD_TAG_NAME = 0x0400;
	public static final int BAD_PARAM_VALUE = 0x0406;
	public static final int MALFORMED_TAG = 0x07D0;

	private int m_errorCode = NO_ERROR;

	public TagException(Throwable cause)
	{
		super(cause);
	}

	public TagException(int errorCode, String message)
	{
		super(message);
		m_errorCode = errorCode;
	}

	public TagException(int errorCode)
	{
		m_errorCode = errorCode;
	}

	public TagException(String message)
	{
		super(message);
	}

	public TagException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TagException(int errorCode, String message, Throwable exc)
	{
		super(message, exc);
		m_errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}

	public String toString()
	{
		return getClass().getName() + " (" + m_errorCode + ") " + getMessage();
	}
}
