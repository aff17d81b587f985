package com.belbeno.nexpose.node.repo;

/**
 * Exception that is thrown by {@link NodeRepository}.
 */
public class NodeRepositoryException extends Exception
{
	/**
	 * Initializes an instance of {@link NodeRepositoryException}.
	 * @param message The exception message.
	 */
	public NodeRepositoryException(String message)
	{
		// For failures that have no underlying exception.
		super(message);
	}

	/**
	 * Initializes an instance of {@link NodeRepositoryException}.
	 * @param cause The exception cause.
	 */
	public NodeRepositoryException(Throwable cause)
	{
		// Wraps the underlying exception, usually an SQLException, as the cause.
		super(cause);
	}
}
