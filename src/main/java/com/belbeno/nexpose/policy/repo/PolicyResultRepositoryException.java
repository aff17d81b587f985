/*
 * Repository exception type for policy results, with empty, message and cause constructors; the
 * message and cause constructors hand their argument to RepositoryException.
 */
package com.belbeno.nexpose.policy.repo;

import com.belbeno.nex.system.repo.RepositoryException;

public class PolicyResultRepositoryException extends RepositoryException
{
	public PolicyResultRepositoryException()
	{
	}

	public PolicyResultRepositoryException(String text)
	{
		super(text);
    }

	public PolicyResultRepositoryException(Exception ex)
	{
		super(ex);
	}
}
