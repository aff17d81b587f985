package com.belbeno.nexpose.oem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * A partner's branding file read into the console's OEM configuration.
 */
class OEMConfigImporterTest
{
	private static final String VENDOR = "<vendor id=\"acme1\" name=\"Acme\" address=\"1 Road\" phone=\"555\""
			+ " site=\"https://acme.example.com/\" domain=\" acme.example.com \"/>";

	private static OEMConfig importConfig(String body) throws Exception
	{
		OEMConfigImporter importer = new OEMConfigImporter(null);
		importer.parse(new StringReader("<OEM>" + body + "</OEM>"));
		return importer.getConfig();
	}

	@Test
	void readsVendorProductAndConsoleSettings() throws Exception
	{
		OEMConfig config = importConfig(VENDOR
				+ "<product id=\"acmevm\" enableContextHelp=\"TRUE\">Acme VM</product>"
				+ "<reportLinkURL host=\"console.acme\" port=\"3780\"/>"
				+ "<news enabled=\"1\"/><tickets enabled=\"true\"/>"
				+ "<supportRecipient>help@acme.example.com</supportRecipient>"
				+ "<reportMessage type=\"zip\">Your report is attached.</reportMessage>"
				+ "<pgpKeyId strength=\"2048\">0x1A2B</pgpKeyId>");

		assertEquals("acme1", config.getVendorID());
		assertEquals("acme.example.com", config.getDomain());
		assertEquals("acmevm", config.getProductID());
		assertEquals("Acme VM", config.getProductName());
		assertTrue(config.isContextHelpEnabled());
		assertEquals("console.acme", config.getNSCHostname());
		assertEquals(3780, config.getNSCPort());
		assertTrue(config.isNewsEnabled());
		assertTrue(config.isNewsRedirectEnabled());
		assertFalse(config.isTicketingEnabled());
		assertEquals("help@acme.example.com", config.getSupportEmail());
		assertEquals("Your report is attached.", config.getReportMessage("zip"));
		assertEquals(1, config.getPGPKeyIDs().size());
		assertEquals(2048, config.getPGPKeyIDs().get(0).getKeyStrength());
		assertEquals(0x1A2BL, config.getPGPKeyIDs().get(0).getKeyID());
	}

	@Test
	void refusesAFileWithAnInvalidSetting()
	{
		String[] refused = {
				VENDOR.replace("acme1", "acme-1"),
				VENDOR.replace("https://acme.example.com/", "not a url"),
				VENDOR.replace(" acme.example.com ", "acme example"),
				VENDOR + "<product id=\"acmevm\" enableContextHelp=\"yes\"/>",
				VENDOR + "<reportLinkURL port=\"70000\"/>",
				VENDOR + "<news redirect=\"1\"/>",
				VENDOR + "<reportMessage type=\"pdf\">x</reportMessage>",
				VENDOR + "<supportLogURL>http://logs.acme.example.com/</supportLogURL>",
				VENDOR + "<supportRecipient>not an address</supportRecipient>" };
		for (String body : refused)
			assertThrows(SAXException.class, () -> importConfig(body), body);
	}
}
