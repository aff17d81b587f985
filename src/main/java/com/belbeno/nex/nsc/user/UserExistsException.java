package com.belbeno.nex.nsc.user;

/**
 * Thrown when a user that is to be created exists already.
 */
public class UserExistsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UserExistsException(String message)
	{
		super(message);
	}
}
