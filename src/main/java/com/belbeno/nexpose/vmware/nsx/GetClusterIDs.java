/*
 * Lists the clusters where a service is deployed. doRequest GETs the service's deployment listing
 * as an XML Source and selects every cluster element anywhere in it with an XPath. It maps each
 * one to the text of its first objectId descendant, in document order.
 */
package com.belbeno.nexpose.vmware.nsx;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.transform.Source;

import org.springframework.xml.xpath.Jaxp13XPathTemplate;
import org.springframework.xml.xpath.NodeMapper;
import org.springframework.xml.xpath.XPathOperations;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Retrieves the IDs of the clusters on which the given service is deployed
 */
public class GetClusterIDs extends NSXRestAPIRequest<List<String>>
{
	private String m_serviceID;

	public GetClusterIDs(@NotNull String serviceID)
	{
		this.m_serviceID = serviceID;
	}

	@Override
	public List<String> doRequest(NSXRestAPIClient nsxClient)
	{
		Source responseXML = nsxClient.getRestOperations().getForObject("https://{hostname}/api/2.0/si/deploy/service/{serviceid}", Source.class, nsxClient.getHostname(), m_serviceID);

		XPathOperations xpathTemplate = new Jaxp13XPathTemplate();
		// No matching clusters give an empty list. The mapper runs once per matched node, and an
		// exception it throws aborts the whole evaluation.
		List<String> clusterIDs = xpathTemplate.evaluate("//cluster", responseXML, new NodeMapper<String>()
		{
			@Override
			public String mapNode(Node rowNode, int rowNum) throws DOMException
			{
				Element clusterRow = (Element) rowNode;

				// getElementsByTagName searches all descendants, so the first objectId in document
				// order is used even if it is nested deeper; item(0) returns null when there is
				// none.
				Element objectId = (Element) clusterRow.getElementsByTagName("objectId").item(0);
				if (objectId == null)
				{
					throw new RuntimeException("missing objectId for cluster");
				}

				return objectId.getTextContent();
			}
		});

		return clusterIDs;
	}
}
