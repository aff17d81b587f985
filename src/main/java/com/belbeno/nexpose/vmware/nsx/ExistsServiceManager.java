package com.belbeno.nexpose.vmware.nsx;

import javax.validation.constraints.NotNull;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Exists call to check if a service manager exists with the provided id. Null
 * is never returned. Not found returns false, all other error codes result in a
 * generic runtime exception being thrown.
 */
public class ExistsServiceManager extends NSXRestAPIRequest<Boolean>
{
	private String m_id;

	public ExistsServiceManager(@NotNull String id)
	{
		// A null or empty ID fails here rather than producing a malformed URL.
		setID(id);
	}

	@Override
	public Boolean doRequest(NSXRestAPIClient nsxClient)
	{
		try
		{
			ResponseEntity<String> response =
				nsxClient.getRestOperations().getForEntity("https://{hostName}/api/2.0/si/servicemanager/{serviceManagerId}", String.class, nsxClient.getHostname(), m_id);
			
			// A 404 can arrive either as a returned response or as HttpClientErrorException,
			// depending on the client's error handler. Both paths map it to FALSE.
			if (response.getStatusCode() == HttpStatus.OK)
			{
				return Boolean.TRUE;
			}
			else if (response.getStatusCode() == HttpStatus.NOT_FOUND)
			{
				return Boolean.FALSE;
			}
			
			// Any other status, such as 204 or a redirect, throws. The method never returns null.
			throw new RuntimeException(
				"Unexpected http return value of " + response.getStatusCode() + " was detected for an exists call.");
		}
		catch (HttpClientErrorException e)
		{
			if (e.getStatusCode() == HttpStatus.NOT_FOUND)
			{
				return Boolean.FALSE;
			}
			
			//This is a 4xx and will result in a runtime exception being thrown.
			throw e;
		}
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
