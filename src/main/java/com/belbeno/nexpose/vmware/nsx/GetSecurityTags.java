/*
 * Fetches every security tag as XML and converts each securityTag element into a SecurityTag. Each
 * one is built from the text of its first name, description and objectId descendants. Any tag
 * lacking one of these elements fails the whole call with a RuntimeException naming the missing
 * element.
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
 * Class to hold list of all security tags present
 */
public class GetSecurityTags extends NSXRestAPIRequest<List<SecurityTag>>
{
	@Override
	public List<SecurityTag> doRequest(@NotNull NSXRestAPIClient nsxClient)
	{
		Source responseXML =
			nsxClient.getRestOperations().getForObject("https://{hostname}/api/2.0/services/securitytags/tag", Source.class, nsxClient.getHostname());

		XPathOperations xpathTemplate = new Jaxp13XPathTemplate();
		// The //securityTag path matches at any depth, and tags come back in document order; no
		// matches give an empty list.
		List<SecurityTag> securityTags = xpathTemplate.evaluate("//securityTag", responseXML, new NodeMapper<SecurityTag>()
		{
			@Override
			public SecurityTag mapNode(Node rowNode, int rowNum) throws DOMException
			{
				Element tag = (Element) rowNode;
				Element objectId = (Element) tag.getElementsByTagName("objectId").item(0);

				if (objectId == null)
				{
					throw new RuntimeException("missing objectId for securityTag");
				}
				
				Element name = (Element) tag.getElementsByTagName("name").item(0);

				if (name == null)
				{
					throw new RuntimeException("missing name for securityTag");
				}

				Element description = (Element) tag.getElementsByTagName("description").item(0);

				if (description == null)
				{
					throw new RuntimeException("missing description for securityTag");
				}

				// The constructor takes name, description, then objectId, which differs from the
				// order in which they are read above.
				return new SecurityTag(name.getTextContent(), description.getTextContent(), objectId.getTextContent());
			}
		});

		return securityTags;
	}
}
