/*
 * Checked exception for failures in a discovery configuration repository; it carries a message, a
 * cause, or both.
 */
package com.belbeno.nexpose.config.discovery.repo;

public class DiscoveryConfigRepositoryException extends Exception
{
	public DiscoveryConfigRepositoryException(String message)
	{
		super(message);
	}

	public DiscoveryConfigRepositoryException(Throwable t)
	{
		super(t);
	}

	public DiscoveryConfigRepositoryException(String message, Throwable t)
	{
		super(message, t);
	}
}
