/*
 * Lists the service managers whose name equals NexposeServiceManager.SERVICE_MANAGER_NAME.
 * doRequest GETs all managers as XML, filters them with an XPath predicate, and hands each
 * matching node to NexposeServiceManagerMessageConverter to build the object.
 */
package com.belbeno.nexpose.vmware.nsx;

import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.springframework.xml.xpath.Jaxp13XPathTemplate;
import org.springframework.xml.xpath.NodeMapper;
import org.springframework.xml.xpath.XPathOperations;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Class to hold list of all Nexpose service managers present
 */
public class GetServiceManagers extends NSXRestAPIRequest<List<NexposeServiceManager>>
{
	@Override
	public List<NexposeServiceManager> doRequest(NSXRestAPIClient nsxClient)
	{
		Source responseXML = nsxClient.getRestOperations().getForObject("https://{hostname}/api/2.0/si/servicemanagers", Source.class, nsxClient.getHostname());

		XPathOperations xpathTemplate = new Jaxp13XPathTemplate();
		// The constant is wrapped in single quotes as an XPath string literal compared against
		// each manager's name child. Managers with any other name are skipped rather than mapped,
		// and no match gives an empty list.
		List<NexposeServiceManager> serviceManagers = xpathTemplate.evaluate("//serviceManager[name = '" + NexposeServiceManager.SERVICE_MANAGER_NAME + "']", responseXML, new NodeMapper<NexposeServiceManager>()
		{
			@Override
			public NexposeServiceManager mapNode(Node rowNode, int rowNum) throws DOMException
			{
				return NexposeServiceManagerMessageConverter.readFromSource(new DOMSource(rowNode));
			}
		});

		return serviceManagers;
	}
}
