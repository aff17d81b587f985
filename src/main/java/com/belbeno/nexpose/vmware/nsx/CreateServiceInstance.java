/*
 * Creates a service instance for one service by POSTing a fixed XML document in which only the
 * service object ID varies, and returns the response body text. The constructor rejects null or
 * empty IDs, so doRequest can embed the ID without further checks.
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
 * The following class is responsible for creating a new service instance
 */
public class CreateServiceInstance extends NSXRestAPIRequest<String>
{
	@NotNull
	private String m_svcID;

	/**
	 * Validation happens here, so no instance can exist with a null or empty ID; whitespace-only
	 * IDs are still accepted.
	 */
	public CreateServiceInstance(@NotNull String svcID)
	{
		if (svcID == null || svcID.isEmpty())
		{
			throw new IllegalArgumentException("Invalid service ID: " + svcID);
		}

		this.m_svcID = svcID;
	}

	@Override
	public String doRequest(NSXRestAPIClient nsxClient)
	{
		HttpHeaders headers = new HttpHeaders();
		// The body is a hand-built string, so the XML content type is set explicitly; otherwise
		// the string message converter would apply its own default type.
		headers.setContentType(MediaType.valueOf("text/xml"));

		StringBuilder serviceInstanceBuilder = new StringBuilder(512);
		serviceInstanceBuilder.append("<serviceInstance>\n");
		// The ID is XML-escaped because it is placed as element text; every other value in the
		// document is a literal.
		serviceInstanceBuilder.append("   <service><objectId>" + StringUtils.xmlEscape(m_svcID) + "</objectId></service>\n");
		serviceInstanceBuilder.append("   <name>Rapid7 Nexpose Engine Service</name>\n");
		// The config block holds three attributes, each with a key, a display name and a value,
		// and all of them are fixed here rather than taken from a field or argument.
		serviceInstanceBuilder.append("   <config>\n");
		serviceInstanceBuilder.append("    <serviceInstanceAttributes>\n");
		serviceInstanceBuilder.append("       <attribute>\n");
		serviceInstanceBuilder.append("          <key>solutionId</key>\n");
		serviceInstanceBuilder.append("          <name>Solution Id</name>\n");
		serviceInstanceBuilder.append("           <value>10</value>\n");
		serviceInstanceBuilder.append("       </attribute>\n");
		serviceInstanceBuilder.append("       <attribute>\n");
		serviceInstanceBuilder.append("          <key>ipAddress</key>\n");
		serviceInstanceBuilder.append("          <name>Ip Address</name>\n");
		serviceInstanceBuilder.append("          <value>169.254.1.100</value>\n");
		serviceInstanceBuilder.append("       </attribute>\n");
		serviceInstanceBuilder.append("       <attribute>\n");
		serviceInstanceBuilder.append("          <key>port</key>\n");
		serviceInstanceBuilder.append("          <name>Port</name>\n");
		serviceInstanceBuilder.append("          <value>48660</value>\n");
		serviceInstanceBuilder.append("       </attribute>\n");
		serviceInstanceBuilder.append("    </serviceInstanceAttributes>\n");
		serviceInstanceBuilder.append("  </config>\n");
		serviceInstanceBuilder.append("</serviceInstance>\n");

		HttpEntity<String> requestEntity = new HttpEntity<String>(serviceInstanceBuilder.toString(), headers);
		// Only the hostname is substituted into the URL; the service ID travels in the body
		// instead of the path.
		ResponseEntity<String> responseEntity =
			nsxClient.getRestOperations().exchange("https://{hostname}/api/2.0/si/serviceinstance",
				HttpMethod.POST, requestEntity, String.class, nsxClient.getHostname());

		return responseEntity.getBody();
	}
}
