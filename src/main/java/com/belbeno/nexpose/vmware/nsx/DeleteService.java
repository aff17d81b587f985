package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.log.LoggerConstants;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The purpose of this class is to delete the service associated with the given
 * ID.
 */
@Immutable
public class DeleteService extends NSXRestAPIRequest<Void>
{
	private String m_id;

	/**
	 * setID rejects a null or empty ID before the object is built.
	 */
	public DeleteService(@NotNull String id)
	{
		setID(id);
	}

	@Override
	public Void doRequest(NSXRestAPIClient nsxClient)
	{
		try
		{
			// A 404 below counts as success, so deleting the same service twice does not fail.
			nsxClient.getRestOperations().delete("https://{hostname}/api/2.0/si/service/{svcID}", nsxClient.getHostname(),m_id);
		}
		catch (HttpClientErrorException e)
		{
			// If not found, then the service has already been manually
			// deleted, and that's okay
			if (e.getStatusCode().equals(HttpStatus.NOT_FOUND))
			{
				LoggerConstants.DEFAULT_LOGGER.info("The service {} appears to have already been deleted.", this.m_id);
			}
			else
			{
				// Other 4xx errors are rethrown as they are. 5xx errors are not caught at all.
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
			throw new IllegalArgumentException("invalid service ID: " + id);
		}

		this.m_id = id;
	}
}
