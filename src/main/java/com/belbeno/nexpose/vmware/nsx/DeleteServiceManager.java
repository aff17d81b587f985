package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.log.LoggerConstants;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The purpose of this class is to delete the service manager that is associated
 * with the given ID.
 */
@Immutable
public class DeleteServiceManager extends NSXRestAPIRequest<Void>
{
	private String m_id;

	public DeleteServiceManager(@NotNull String id)
	{
		// A null or empty ID fails here with IllegalArgumentException.
		setID(id);
	}

	@Override
	public Void doRequest(NSXRestAPIClient nsxClient)
	{
		try
		{
			// Treating 404 as already deleted makes repeated cleanup calls harmless.
			nsxClient.getRestOperations().delete("https://{hostname}/api/2.0/si/servicemanager/{svcManagerID}", nsxClient.getHostname(), m_id);
		}
		catch (HttpClientErrorException e)
		{
			// If not found, then the service manager has already been manually
			// deleted, and that's okay
			if (e.getStatusCode().equals(HttpStatus.NOT_FOUND))
			{
				LoggerConstants.DEFAULT_LOGGER.info("The service manager {} appears to have already been deleted.", this.m_id);
			}
			else
			{
				// Other client errors are rethrown. 5xx errors pass through uncaught.
				throw (e);
			}
		}

		return null;
	}

	@SuppressWarnings("hiding")
	private void setID(@NotNull String id)
	{
		if (id == null || id.isEmpty())
		{
			throw new IllegalArgumentException("invalid service manager ID: " + id);
		}

		this.m_id = id;
	}
}
