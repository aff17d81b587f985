package com.belbeno.nex.domain.asset;

/**
 * Failure of the asset repository.
 */
public class AssetRepositoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AssetRepositoryException(String message)
	{
		super(message);
	}

	public AssetRepositoryException(Throwable cause)
	{
		super(cause);
	}

	public AssetRepositoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
