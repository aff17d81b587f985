package com.belbeno.nexpose.vmware.nsx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.nsc.http.dyntable.NSXConfigExporter;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * The NSX Manager connection as the console's NSX page reads it (exporter) and saves it back (importer).
 */
class NSXConfigImporterTest
{
	private static NSXConfig importConfig(String xml) throws Exception
	{
		NSXConfigImporter importer = new NSXConfigImporter(SiloID.DEFAULT_SILO_ID);
		importer.parse(new InputSource(new StringReader(xml)));
		return importer.getNSXConfig();
	}

	private static String element(String id, String name, String fqdn, String port)
	{
		return "<nsxConfig id=\"" + id + "\" name=\"" + name + "\" fqdn=\"" + fqdn + "\" port=\"" + port
				+ "\" username=\"LAB\\admin\"/>";
	}

	@Test
	void exportedConfigurationImportsAsTheSameStoredConnection() throws Exception
	{
		NSXConfig stored = new NSXConfig(SiloID.DEFAULT_SILO_ID);
		stored.setNSXConfigID(new NSXConfigID(12));
		stored.setName("NSX <east> & west");
		stored.setAddress("nsx.example.com");
		stored.setPort(443);
		stored.setCredentials("CORP\\jdoe", "secret");

		StringWriter xml = new StringWriter();
		new NSXConfigExporter().export(stored, new BufferedFormattedWriter(xml));
		NSXConfig read = importConfig(xml.toString());

		assertEquals(12, read.getConfigID().getID());
		assertEquals("NSX <east> & west", read.getName());
		assertEquals("nsx.example.com", read.getAddress());
		assertEquals(443, read.getPort());
		assertEquals("CORP\\jdoe", read.getUserName());
	}

	@Test
	void anIdOfZeroMakesANewConnectionWithATrimmedName() throws Exception
	{
		NSXConfig read = importConfig(element("0", "  east  ", "10.1.2.3", "443"));

		assertNull(read.getConfigID());
		assertEquals("east", read.getName());
		assertEquals("LAB\\admin", read.getUserName());
	}

	@Test
	void refusesAConnectionWithoutAddressNameOrNumericPort()
	{
		assertThrows(SAXParseException.class, () -> importConfig(element("1", "east", "", "443")));
		assertThrows(SAXParseException.class, () -> importConfig(element("1", "   ", "10.1.2.3", "443")));
		assertThrows(SAXParseException.class, () -> importConfig(element("1", "east", "10.1.2.3", "")));
		assertThrows(SAXParseException.class, () -> importConfig(element("1", "east", "10.1.2.3", "https")));
		assertThrows(IllegalArgumentException.class, () -> importConfig(element("1", "east", "10.1.2.3", "8443")));
	}
}
