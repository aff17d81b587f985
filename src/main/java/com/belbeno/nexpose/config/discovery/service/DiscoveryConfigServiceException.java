/*
 * Checked exception raised by the discovery configuration service; it carries a message and,
 * optionally, the underlying cause.
 */
package com.belbeno.nexpose.config.discovery.service;

public class DiscoveryConfigServiceException extends Exception
{
	public DiscoveryConfigServiceException(String message)
	{
		super(message);
	}

	public DiscoveryConfigServiceException(String message, Throwable e)
	{
		super(message, e);
	}
}
