/*
 * Checked exception thrown when account data cannot be encoded to or decoded from text.
 */
package com.belbeno.nexpose.credentials.repo;

public class MarshallingException extends Exception
{
	public MarshallingException(String message)
	{
		super(message);
	}

	public MarshallingException(String message, final Exception e)
	{
		super(message, e);
	}
}
