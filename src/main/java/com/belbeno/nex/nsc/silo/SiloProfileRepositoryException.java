package com.belbeno.nex.nsc.silo;

/**
 * Failure of the silo profile repository.
 */
public class SiloProfileRepositoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SiloProfileRepositoryException(String message)
	{
		super(message);
	}

	public SiloProfileRepositoryException(Throwable cause)
	{
		super(cause);
	}

	public SiloProfileRepositoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
