/*
 * Checked exception for asset collection repository failures; each constructor passes its message
 * and cause to Exception unchanged.
 */
package com.belbeno.nexpose.repositories;

/**
 * Base exception for all asset collection repository exceptions.
 *
 */
public class AssetCollectionRepositoryException extends Exception
{
	public AssetCollectionRepositoryException(String message)
	{
		super(message);
	}

	public AssetCollectionRepositoryException(Throwable e)
	{
		super(e);
	}

	public AssetCollectionRepositoryException(String message, Throwable ex)
	{
		super(message, ex);
	}
}
