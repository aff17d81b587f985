package com.belbeno.nexpose.config.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * A discovery connection as the console's page posts it: the connection built from the element's
 * attributes, the AWS port defaulted, and a post without an engine refused.
 */
class DiscoveryConfigImporterTest
{
    @Test
    void buildsTheConnectionFromThePostedElement() throws Exception
    {
        DiscoveryConfigImporter importer = new DiscoveryConfigImporter(new SiloID("north"));
        importer.parse(new StringReader("<DiscoveryConfig id=\"-1\" engineid=\"3\" type=\"VSPHERE\" name=\" vCenter \""
            + " fqdn=\"vc.example.com\" port=\"8443\" protocol=\"HTTPS\" username=\"admin\" password=\"secret\"/>"));
        DiscoveryConfig vcenter = importer.getDiscoveryConfig();
        assertEquals(null, vcenter.getConfigID());
        assertEquals(3, vcenter.getEngineID().getID());
        assertEquals("vCenter", vcenter.getName());
        assertEquals("vc.example.com", vcenter.getAddress());
        assertEquals(8443, vcenter.getPort());
        assertEquals("admin", vcenter.getUserName());

        importer.reset();
        importer.parse(new StringReader("<DiscoveryConfig id=\"12\" engineid=\"3\" type=\"AWS\" name=\"cloud\" region=\"us-east-1\""
            + " username=\"key\" password=\"secret\"/>"));
        DiscoveryConfig aws = importer.getDiscoveryConfig();
        assertEquals(12L, aws.getConfigID().getID());
        assertEquals(DiscoveryType.AWS.getDefaultPort(), aws.getPort());

        assertThrows(SAXException.class, () -> importer.parse(new StringReader("<DiscoveryConfig id=\"-1\" type=\"AWS\" name=\"x\"/>")));
    }
}
