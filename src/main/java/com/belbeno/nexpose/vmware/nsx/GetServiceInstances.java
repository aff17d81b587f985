/*
 * Lists all service instances. doRequest GETs them as XML and maps each serviceInstance element to
 * a NexposeServiceInstance holding the instance ID plus the ID and name of its service.
 */
package com.belbeno.nexpose.vmware.nsx;

import java.util.List;

import javax.xml.transform.Source;

import org.springframework.xml.xpath.Jaxp13XPathTemplate;
import org.springframework.xml.xpath.NodeMapper;
import org.springframework.xml.xpath.XPathOperations;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to hold list of all service instances present
 */
public class GetServiceInstances extends NSXRestAPIRequest<List<NexposeServiceInstance>>
{
	@Override
	public List<NexposeServiceInstance> doRequest(NSXRestAPIClient nsxClient)
	{
		Source responseXML = nsxClient.getRestOperations().getForObject("https://{hostname}/api/2.0/si/serviceinstances", Source.class, nsxClient.getHostname());

			
		XPathOperations xpathTemplate = new Jaxp13XPathTemplate();
		
		List<NexposeServiceInstance> serviceInstances = xpathTemplate.evaluate("//serviceInstance", responseXML, new NodeMapper<NexposeServiceInstance>()
		{
			@Override
			public NexposeServiceInstance mapNode(Node rowNode, int rowNum) throws DOMException
			{
				Element serviceInstance = (Element) rowNode;
				
				// The first objectId among all descendants in document order is taken as the
				// instance's own ID, so that element must come before the nested service's
				// objectId.
				String id = ((Element) serviceInstance.getElementsByTagName("objectId").item(0)).getTextContent();
				
				Element service = (Element) serviceInstance.getElementsByTagName("service").item(0);
				
				// These lookups are scoped to the service element, so they read its objectId and
				// name rather than the instance's.
				String serviceId = ((Element) service.getElementsByTagName("objectId").item(0)).getTextContent();
				String serviceName = ((Element) service.getElementsByTagName("name").item(0)).getTextContent();
				
				return new NexposeServiceInstance(id, serviceId, serviceName);
			}
		});

		return serviceInstances;
	}
}
