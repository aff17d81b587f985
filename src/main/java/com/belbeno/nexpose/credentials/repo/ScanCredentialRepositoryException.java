/*
 * Repository-level exception for scan credential storage, built from a message, a cause, or both;
 * the row mapper wraps it in SQLException.
 */
package com.belbeno.nexpose.credentials.repo;

import com.belbeno.nex.system.repo.RepositoryException;

public class ScanCredentialRepositoryException extends RepositoryException
{		
	public ScanCredentialRepositoryException(String message)
	{
		super(message);
	}
	
	public ScanCredentialRepositoryException(String message, final Exception e)
	{
		super(message, e);
	}
	
	public ScanCredentialRepositoryException(final Exception e)
	{
		super(e);
	}
}
