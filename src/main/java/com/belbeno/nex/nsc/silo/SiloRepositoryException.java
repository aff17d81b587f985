package com.belbeno.nex.nsc.silo;

/**
 * Failure of the silo repository.
 */
public class SiloRepositoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SiloRepositoryException(String message)
	{
		super(message);
	}

	public SiloRepositoryException(Throwable cause)
	{
		super(cause);
	}

	public SiloRepositoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
