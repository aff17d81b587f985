/*
 * Checked exception that DiscoveryAssetRepository throws when SQL fails while adding, updating,
 * reading or correlating discovery assets.
 */
package com.belbeno.nexpose.discovery.repo;

/**
 * Discovery Asset Repository exception.
 * 
 */
public class DiscoveryAssetRepositoryException extends Exception
{
	public DiscoveryAssetRepositoryException(String message)
	{
		super(message);
	}

	public DiscoveryAssetRepositoryException(Throwable e)
	{
		super(e);
	}

	/**
	 * Each repository method uses this form, keeping the SQLException as the cause.
	 */
	public DiscoveryAssetRepositoryException(String message, Throwable e)
	{
		super(message, e);
	}

}
