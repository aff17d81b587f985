/*
 * Checked exception with no fields of its own; its three constructors hand the message and cause
 * straight to Exception.
 */
package com.belbeno.nexpose.editions;

/**
 * Exception specific to this package's problems
 *
 */
public class FeatureSetException extends Exception
{
	/**
	 * Constructor with detail message
	 * @param msg Message regarding the reason for the exception
	 */
	public FeatureSetException(String msg)
	{
		super(msg);
	}
	
	/**
	 * Constructor with causing exception
	 * @param cause The originating exception that caused this one
	 */
	public FeatureSetException(Throwable cause)
	{
		// The message is then taken from cause.toString(), or is null if cause is null.
		super(cause);
	}
	
	/**
	 * Constructor with detial message and causing exception
	 * @param msg Message regarding the reason for the exception
	 * @param cause The originating exception that caused this one
	 */
	public FeatureSetException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
