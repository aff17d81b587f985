/*
 * Checked exception for a missing credential, carrying a message and optionally the underlying
 * cause.
 */
package com.belbeno.nexpose.credentials.repo;

public class NoSuchCredentialException extends Exception
{
	public NoSuchCredentialException(String message)
	{
		super(message);
	}

	public NoSuchCredentialException(String message, final Exception e)
	{
		super(message, e);
	}
}
