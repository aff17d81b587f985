package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.log.LoggerConstants;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The following class deletes the deployments of the given services from a
 * cluster.
 */
public class DeleteServiceDeployments extends NSXRestAPIRequest<Void>
{
	private List<String> m_serviceIDs;
	private String m_clusterID;

	/**
	 * The list is kept by reference, and neither argument is checked. A null list fails with
	 * NullPointerException at request time.
	 */
	public DeleteServiceDeployments(@NotNull List<String> serviceIDs, @NotNull String clusterID)
	{
		this.m_serviceIDs = serviceIDs;
		this.m_clusterID = clusterID;
	}

	@Override
	public Void doRequest(NSXRestAPIClient nsxClient)
	{
		try
		{
			// The IDs are joined with commas into one services parameter. For example, ["a","b"]
			// gives services=a,b, and an empty list sends an empty value.
			nsxClient.getRestOperations().delete("https://{hostname}/api/2.0/si/deploy/cluster/{clusterID}?services={serviceIDs}",
					nsxClient.getHostname(), m_clusterID, StringUtils.arrayToCommaDelimitedString(m_serviceIDs.toArray()));
		}
		catch (HttpClientErrorException e)
		{
			// If not found, then the service has already been manually
			// deleted, and that's okay
			if (e.getStatusCode().equals(HttpStatus.NOT_FOUND))
			{
				// The joined string is rebuilt so that the log names exactly the IDs that were
				// sent.
				LoggerConstants.DEFAULT_LOGGER.info("The services {} on cluster {} appears to have already been deleted.",
						StringUtils.arrayToCommaDelimitedString(m_serviceIDs.toArray()), m_clusterID);
			}
			else
			{
				// Errors other than 404 propagate, so a partial failure is not swallowed.
				throw (e);
			}
		}

		return null;
	}
}
