package com.belbeno.nexpose.vmware.nsx;

import javax.validation.constraints.NotNull;

/**
 * The purpose of this class is to create an NSX service manager representing
 * Nexpose.
 */
public class CreateServiceManager extends NSXRestAPIRequest<String>
{
	@NotNull
	private NexposeServiceManager m_svcMgr;

	public CreateServiceManager(@NotNull NexposeServiceManager svcMgr)
	{
		// Rejects null so that a serialization failure cannot surface later, inside doRequest.
		if (svcMgr == null)
		{
			throw new IllegalArgumentException("svcMgr cannot be null");
		}
		this.m_svcMgr = svcMgr;
	}

	@Override
	public String doRequest(NSXRestAPIClient nsxClient)
	{
		// The manager object is written out by the RestOperations' message converters. The
		// response body comes back as a plain String.
		return nsxClient.getRestOperations().postForObject("https://{hostname}/api/2.0/si/servicemanager", m_svcMgr, String.class, nsxClient.getHostname());
	}
}
