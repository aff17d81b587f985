package com.belbeno.nexpose.nsc.http.dyntable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigBuilder;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A discovery connection written for the page that edits it: one element whose attributes the page
 * reads, with the address under the name that the connection's type uses.
 */
class DiscoveryConfigSynopsisExporterTest
{
    @Test
    void writesTheConnectionAsOneElement() throws Exception
    {
        StringWriter out = new StringWriter();
        new DiscoveryConfigSynopsisExporter().export(DiscoveryConfigBuilder.newInstance().setConfigID(new ConfigID(new SiloID("north"), 7L))
            .setType(DiscoveryType.VSPHERE).setName("Lab \"A\" & B").setAddress("vc.example.com").setPort(443)
            .setProtocol(DiscoveryProtocol.HTTPS).setCredentials("admin", "secret").create(), new BufferedFormattedWriter(out));

        Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(out.toString()))).getDocumentElement();
        assertEquals("DiscoveryConfig", config.getTagName());
        assertEquals("7", config.getAttribute("id"));
        assertEquals("Lab \"A\" & B", config.getAttribute("name"));
        assertEquals("vc.example.com", config.getAttribute("fqdn"));
        assertEquals("443", config.getAttribute("port"));
        assertEquals("HTTPS", config.getAttribute("protocol"));
        assertEquals("admin", config.getAttribute("username"));
        assertEquals("VSPHERE", config.getAttribute("type"));
        assertFalse(out.toString().contains("secret"));
    }
}
