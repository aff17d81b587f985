package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.log.LoggerConstants;

import javax.validation.constraints.NotNull;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DeleteSecurityPolicy extends NSXRestAPIRequest<Void>
{
	private String m_securityPolicyID;

	/**
	 * Deletes the security policy with the given ID. If that policy is
	 * already deleted, then no action is taken.
	 * 
	 * @param securityPolicyID The ID of the security policy to delete
	 */
	public DeleteSecurityPolicy(@NotNull String securityPolicyID)
	{
		// The ID is stored as given, with no null or empty check.
		this.m_securityPolicyID = securityPolicyID;
	}

	@Override
	public Void doRequest(NSXRestAPIClient nsxClient)
	{
		try
		{
			// The ID is passed as a URI variable, so it is encoded into the path.
			nsxClient.getRestOperations().delete("https://{hostname}/api/2.0/services/policy/securitypolicy/{securitypolicy-id}", nsxClient.getHostname(), this.m_securityPolicyID);
		}
		catch (HttpClientErrorException e)
		{
			// If not found, then the policy has already been manually
			// deleted, and that's okay
			if (e.getStatusCode().equals(HttpStatus.NOT_FOUND))
			{
				LoggerConstants.DEFAULT_LOGGER.info("The security policy {} appears to have already been deleted.", this.m_securityPolicyID);
			}
			else
			{
				// Any client error other than 404 propagates unchanged. Server errors are not
				// HttpClientErrorException, so they never reach this catch.
				throw (e);
			}
		}
		// The Void result type allows only null.
		return null;
	}
}
