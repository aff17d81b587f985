package com.belbeno.nex.system.repo;

/**
 * Failure of a repository to read or write its data.
 */
public class RepositoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepositoryException()
	{
		super();
	}

	public RepositoryException(String message)
	{
		super(message);
	}

	public RepositoryException(Throwable cause)
	{
		super(cause);
	}

	public RepositoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
