/*
 * Checked exception type that adds no state or behavior of its own; each constructor passes its
 * arguments unchanged to the matching Exception constructor, so callers must catch or declare it.
 */
package com.belbeno.nexpose.discovery.vmware;

public class VirtualCenterAuthenticationException extends Exception
{
	/**
	 * Constructor with detail
	 * @param msg The exception message
	 */
	public VirtualCenterAuthenticationException(String msg)
	{
		super(msg);
	}
	
	/**
	 * Constructor with cause of exception
	 * @param cause of the exception
	 */
	public VirtualCenterAuthenticationException(Throwable cause)
	{
		// As with Exception, the message becomes cause.toString(), or null when cause is null.
		super(cause);
	}
	
	/**
	 * Constructor with message and cause of the exception
	 * @param msg The exception message
	 * @param cause of the exception
	 */
	public VirtualCenterAuthenticationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * Constructor. Refer to {@link Exception} for details.
	 * 
	 * @param msg
	 *            the detail message. The detail message is saved for later retrieval by the getMessage() method.
	 * @param cause
	 *            the cause (retrievable later by the getCause() method). (A null value is permitted, and indicates the cause is nonexistent or unknown.)
	 * @param enableSuppression
	 *            wither or not suppression is enabled or disabled
	 * @param writableStackTrace
	 *            whether or not the stack trace should be writable
	 */
	public VirtualCenterAuthenticationException(String msg, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace)
	{
		// Passing false for writableStackTrace leaves the stack trace empty, and passing false for
		// enableSuppression makes addSuppressed have no effect.
		super(msg, cause, enableSuppression, writableStackTrace);
	}
}
