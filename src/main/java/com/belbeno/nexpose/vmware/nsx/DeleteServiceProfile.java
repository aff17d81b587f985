package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.log.LoggerConstants;

import javax.validation.constraints.NotNull;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DeleteServiceProfile extends NSXRestAPIRequest<Void>
{
	private String m_serviceProfileId;

	/**
	 * Deletes the serviceprofile with the given ID. If that profile is
	 * already deleted, then no action is taken.
	 * 
	 * @param serviceProfileId The ID of the serviceprofile to delete
	 */
	public DeleteServiceProfile(@NotNull String serviceProfileId)
	{
		// The ID is stored as given, with no null or empty check.
		this.m_serviceProfileId = serviceProfileId;
	}

	@Override
	public Void doRequest(NSXRestAPIClient nsxClient)
	{
		try
		{
			// The ID is a URI variable, so it is encoded into the path.
			nsxClient.getRestOperations().delete("https://{hostname}/api/2.0/si/serviceprofile/{serviceprofile-id}", nsxClient.getHostname(), m_serviceProfileId);
		}
		catch (HttpClientErrorException e)
		{
			// If not found, then the profile has already been manually
			// deleted, and that's okay
			if (e.getStatusCode().equals(HttpStatus.NOT_FOUND))
			{
				LoggerConstants.DEFAULT_LOGGER.info("The service profile {} appears to have already been deleted.", this.m_serviceProfileId);
			}
			else
			{
				// Only 404 is tolerated. Other 4xx errors propagate, and 5xx errors are never
				// caught here.
				throw (e);
			}
		}
		return null;
	}
}
