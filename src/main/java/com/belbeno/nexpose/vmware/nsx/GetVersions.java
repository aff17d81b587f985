/*
 * Fetches the NSX Manager's API version list over HTTPS and turns each module element of the XML
 * reply into an APIModuleVersion, in document order.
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
 * Implements the GET /api/versions REST call, which returns versions of various NSX Manager API service interfaces
 */
public class GetVersions extends NSXRestAPIRequest<List<APIModuleVersion>> {

    @Override
    public List<APIModuleVersion> doRequest(NSXRestAPIClient client) {
        // The {hostname} placeholder is filled from the client, so the call goes to whichever
        // manager that client is bound to.
        Source source = client.getRestOperations().
                getForObject("https://{hostname}/api/versions", Source.class, client.getHostname());
        XPathOperations xpathTemplate = new Jaxp13XPathTemplate();

        // The //module expression matches module elements at any depth, and no match gives an
        // empty list.
        return xpathTemplate.evaluate("//module", source, new NodeMapper<APIModuleVersion>() {
            @Override
            public APIModuleVersion mapNode(Node node, int nodeNum)
                    throws DOMException {
                Element element = (Element) node;
                // DOM getAttribute returns an empty string, not null, for a missing attribute, so
                // absent fields show up as empty strings.
                return new APIModuleVersion(element.getAttribute("name"), 
                        element.getAttribute("baseUri"), 
                        element.getAttribute("version"));
            }
        });
    }
}
