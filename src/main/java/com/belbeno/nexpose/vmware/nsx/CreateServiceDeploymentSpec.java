/*
 * Registers a versioned deployment spec for one service. The constructor validates and stores the
 * service ID, the service manager and a host version. doRequest turns them into an XML body, POSTs
 * it, and returns the raw response text. The OVF URL in that body is built from the manager's
 * hostname and port.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.util.StringUtils;

import javax.validation.constraints.NotNull;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * The following class is is responsible for creating a new Service Deployment
 * Spec
 */
public class CreateServiceDeploymentSpec extends NSXRestAPIRequest<String>
{
	public static final String DEPLOYMENT_PATH = "/nse/ovf/";
	public static final String NSE_OVF = "NexposeVASE.ovf";

	private int m_hostVersion;
	@NotNull
	private String m_svcID;
	@NotNull
	private NexposeServiceManager m_nsm;

	/**
	 * The ID is checked before the manager, so when both are invalid the exception names the ID;
	 * hostVersion is stored without any check.
	 */
	public CreateServiceDeploymentSpec(@NotNull String svcID, @NotNull NexposeServiceManager nsm, int hostVersion)
	{
		setServiceID(svcID);
		setServiceManager(nsm);
		this.m_hostVersion = hostVersion;
	}

	@Override
	public String doRequest(@NotNull NSXRestAPIClient nsxClient)
	{
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.valueOf("text/xml"));

		StringBuilder deploymentNSESpecBuilder = new StringBuilder(512);
		deploymentNSESpecBuilder.append("<versionedDeploymentSpec>\n");
		deploymentNSESpecBuilder.append("<hostVersion>");
		// The int becomes a version wildcard: a hostVersion of 6 yields 6.*, and 0 or a negative
		// number is written as it is.
		deploymentNSESpecBuilder.append(m_hostVersion);
		deploymentNSESpecBuilder.append(".*</hostVersion>\n");
		deploymentNSESpecBuilder.append("<vmciEnabled>true</vmciEnabled>\n");
		deploymentNSESpecBuilder.append("<ovfUrl>");
		deploymentNSESpecBuilder.append("https://");
		// The hostname is XML-escaped because it is embedded as element text. The port and the
		// constant path pieces are appended raw, e.g. port 8443 contributes :8443 just before
		// DEPLOYMENT_PATH and NSE_OVF.
		deploymentNSESpecBuilder.append(StringUtils.xmlEscape(m_nsm.getHostname()));
		deploymentNSESpecBuilder.append(":");
		deploymentNSESpecBuilder.append(Integer.toString(m_nsm.getPort()));
		deploymentNSESpecBuilder.append(DEPLOYMENT_PATH);
		deploymentNSESpecBuilder.append(NSE_OVF);
		deploymentNSESpecBuilder.append("</ovfUrl>\n");
		deploymentNSESpecBuilder.append("</versionedDeploymentSpec>\n");

		HttpEntity<String> requestEntity = new HttpEntity<String>(deploymentNSESpecBuilder.toString(), headers);
		// URI template variables are filled in order, first the client's hostname and then
		// m_svcID; any exception from the rest operations propagates to the caller.
		ResponseEntity<String> responseEntity =
			nsxClient.getRestOperations().exchange("https://{hostname}/api/2.0/si/service/{serviceID}/servicedeploymentspec/versioneddeploymentspec",
				HttpMethod.POST, requestEntity, String.class, nsxClient.getHostname(), m_svcID);

		return responseEntity.getBody();
	}

	/**
	 * Rejects null and empty IDs with IllegalArgumentException; a whitespace-only ID passes.
	 */
	@SuppressWarnings("hiding")
	private void setServiceID(String svcID)
	{
		if (svcID == null || svcID.isEmpty())
		{
			throw new IllegalArgumentException("Invalid service ID: " + svcID);
		}
		
		this.m_svcID = svcID;
	}

	@SuppressWarnings("hiding")
	private void setServiceManager(NexposeServiceManager nsm)
	{
		if (nsm == null)
		{
			throw new IllegalArgumentException("service manager cannot be null");
		}
		
		this.m_nsm = nsm;		
	}
}
