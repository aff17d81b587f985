/*
 * Repository exception with empty, message and cause constructors; the message and cause
 * constructors pass their argument straight to RepositoryException.
 */
package com.belbeno.nexpose.policy.repo;

import com.belbeno.nex.system.repo.RepositoryException;

public class PolicyRepositoryException extends RepositoryException
{
	public PolicyRepositoryException()
	{
	}

	public PolicyRepositoryException(String text)
	{
		super(text);
    }

	public PolicyRepositoryException(Exception ex)
	{
		super(ex);
	}
}
