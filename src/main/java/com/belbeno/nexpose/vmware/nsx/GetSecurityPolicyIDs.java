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
 * Retrieves the IDs of all security policies that have an action for the given
 * service
 */
public class GetSecurityPolicyIDs extends NSXRestAPIRequest<List<String>>
{
	private String m_serviceID;

	public GetSecurityPolicyIDs(@NotNull String serviceID)
	{
		this.m_serviceID = serviceID;
	}

	@Override
	public List<String> doRequest(NSXRestAPIClient nsxClient)
	{
		Source responseXML = nsxClient.getRestOperations().getForObject("https://{hostname}/api/2.0/services/policy/securitypolicy/all", Source.class, nsxClient.getHostname());

		XPathOperations xpathTemplate = new Jaxp13XPathTemplate();
		// Selects the objectId of each policy that has an action naming the service. As an XPath
		// node-set, each policy appears once even when several of its actions match.
		List<String> securityTags = xpathTemplate.evaluate("//securityPolicy/actionsByCategory/action[serviceId=" + toXPathLiteral(m_serviceID) + "]/../../objectId", responseXML, new NodeMapper<String>()
		{
			@Override
			public String mapNode(Node rowNode, int rowNum) throws DOMException
			{
				Element tag = (Element) rowNode;
				return tag.getTextContent();
			}
		});

		return securityTags;
	}

	/**
	 * Quotes the given value as an XPath string literal, so that quotes in it
	 * cannot alter the expression.
	 */
	private static String toXPathLiteral(String value)
	{
		// A null ID becomes the text "null", so it matches no service instead of throwing.
		String text = String.valueOf(value);
		if (!text.contains("'"))
		{
			return "'" + text + "'";
		}

		// XPath literals cannot escape quotes, so single quotes are spliced in through concat. For
		// example, ab'c becomes concat('ab',"'",'c').
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}
}
