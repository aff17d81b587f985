/*
 * Lists all service profiles. doRequest GETs them as XML, and the mapper turns each serviceProfile
 * element into a NexposeServiceProfile built from five text values. These are the profile ID, its
 * service's ID and name, and its vendor template's id and idFromVendor.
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
 * Class to hold list of all Nexpose service profiles present
 */
public class GetServiceProfiles extends NSXRestAPIRequest<List<NexposeServiceProfile>>
{
	@Override
	public List<NexposeServiceProfile> doRequest(NSXRestAPIClient nsxClient)
	{
		Source responseXML = nsxClient
				.getRestOperations()
				.getForObject("https://{hostname}/api/2.0/si/serviceprofiles", Source.class, nsxClient.getHostname());

			
		XPathOperations xpathTemplate = new Jaxp13XPathTemplate();
		
		List<NexposeServiceProfile> serviceProfiles = xpathTemplate.evaluate(
			"//serviceProfile", 
			responseXML, 
			new NodeMapper<NexposeServiceProfile>()
			{
				@Override
				public NexposeServiceProfile mapNode(Node rowNode, int rowNum) throws DOMException
				{
					Element serviceProfile = (Element) rowNode;
					
					// This takes the first objectId among all descendants in document order, so
					// the profile's own objectId must appear before the one nested inside service.
					String id = ((Element) serviceProfile
						.getElementsByTagName("objectId")
						.item(0))
						.getTextContent();
					
					// Service and vendor template values are then looked up inside those elements,
					// which keeps their objectId, name and id apart from the profile's own.
					Element service = (Element) serviceProfile
						.getElementsByTagName("service")
						.item(0);
					
					String serviceId = ((Element) service
						.getElementsByTagName("objectId")
						.item(0))
						.getTextContent();

					String serviceName = ((Element) service
						.getElementsByTagName("name")
						.item(0))
						.getTextContent();

					Element vendorTemplate = (Element) serviceProfile
						.getElementsByTagName("vendorTemplate")
						.item(0);

					String vendorTemplateId = ((Element) vendorTemplate
						.getElementsByTagName("id")
						.item(0))
						.getTextContent();

					String vendorIdFromVendor = ((Element) vendorTemplate
						.getElementsByTagName("idFromVendor")
						.item(0))
						.getTextContent();

					// Arguments go in the order profile ID, service ID, service name, template id,
					// idFromVendor; all five are strings, so swapping two would still compile.
					return new NexposeServiceProfile(id, serviceId, serviceName, vendorTemplateId, vendorIdFromVendor);
				}
			});

		return serviceProfiles;
	}
}
