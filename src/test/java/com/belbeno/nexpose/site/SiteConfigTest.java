package com.belbeno.nexpose.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.SMTPAlertSettings;
import com.belbeno.nexpose.alert.SNMPAlertSettings;
import com.belbeno.nexpose.alert.StandardAlertFilter;
import com.belbeno.nexpose.credentials.service.SiteConfigCredentialImporter;
import com.belbeno.nexpose.scan.service.IScanTemplateService;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A site as the console's site page posts it and reads it back: its targets, users, organization
 * and alerts.
 */
class SiteConfigTest
{
	private static final String SITE = "<Site id=\"14\" name=\"  Branch &amp; HQ \" description=\"old\" riskfactor=\"1.5\" isDynamic=\"0\">\n"
			+ "<Description>Offices</Description>\n"
			+ "<Users><user id=\"3\"/><user id=\"8\"/></Users>\n"
			+ "<Organization name=\"Acme\" url=\"https://acme.example\" primaryContact=\"Ann\" jobTitle=\"CISO\""
			+ " email=\"ann@acme.example\" telephone=\"555-0100\" businessAddress=\"1 Main St\" city=\"Austin\" zip=\"78701\"/>\n"
			+ "<Hosts><range from=\"10.1.0.1\" to=\"10.1.0.20\"/><host>mail.acme.example</host><cidr>10.2.0.0/31</cidr></Hosts>\n"
			+ "<ExcludedHosts><range from=\"10.1.0.5\"/></ExcludedHosts>\n"
			+ "<Credentials></Credentials>\n"
			+ "<Alerting>\n"
			+ " <Alert name=\"mail ops\" enabled=\"1\" maxAlerts=\"5\"><scanFilter scanStart=\"1\" scanFailed=\"1\"/>"
			+ "<vulnFilter confirmed=\"1\" unconfirmed=\"0\" potential=\"1\" severityThreshold=\"8\"/>"
			+ "<smtpAlert sender=\"nx@acme.example\" server=\"smtp.acme.example:2525\" limitText=\"1\">"
			+ "<recipient>ops@acme.example</recipient><recipient>ciso@acme.example</recipient></smtpAlert></Alert>\n"
			+ " <Alert name=\"trap\" enabled=\"0\"><vulnFilter typeMask=\"16777216\" severityThreshold=\"4\"/>"
			+ "<snmpAlert server=\"10.9.9.9\" community=\"public\"/></Alert>\n"
			+ "</Alerting>\n</Site>\n";

	private static SiteConfig importSite(String xml) throws Exception
	{
		// No scan template is named here, so the template library is never asked.
		IScanTemplateService noTemplates = (IScanTemplateService) Proxy.newProxyInstance(SiteConfigTest.class.getClassLoader(),
				new Class<?>[] { IScanTemplateService.class }, (proxy, method, args) -> {
					throw new UnsupportedOperationException(method.getName());
				});
		SiteConfigImporter importer = new SiteConfigImporter(new SiteConfigCredentialImporter(),
				null, noTemplates,
				new SiloID("north"));
		importer.parse(new StringReader(xml));
		return importer.getSiteConfig();
	}

	private static List<IAlertSettings> list(java.util.Iterator<IAlertSettings> alerts)
	{
		List<IAlertSettings> list = new ArrayList<>();
		alerts.forEachRemaining(list::add);
		return list;
	}

	private static void assertSite(SiteConfig site)
	{
		assertEquals(14, site.getSiteID().getID());
		assertEquals("Branch & HQ", site.getName());
		assertEquals("Offices", site.getDescription());
		assertEquals(1.5f, site.getRiskFactor());
		assertFalse(site.isDynamic());
		assertEquals(Arrays.asList(3, 8), site.getUsers());
		assertEquals("ann@acme.example", site.getSiteOrganization().getEmail());
		assertEquals("Austin", site.getSiteOrganization().getCity());
		assertEquals("[10.1.0.1 - 10.1.0.20, 10.2.0.0 - 10.2.0.1]", site.getIncludedScanTargets().addressRanges().toString());
		assertEquals("mail.acme.example", site.getIncludedScanTargets().namedHosts().get(0).getName());
		assertEquals("[10.1.0.5]", site.getExcludedScanTargets().addressRanges().toString());

		List<IAlertSettings> enabled = list(site.getAlertSettings());
		assertEquals(1, enabled.size());
		SMTPAlertSettings mail = (SMTPAlertSettings) enabled.get(0);
		assertEquals("mail ops", mail.getName());
		assertEquals("nx@acme.example", mail.getSender());
		assertEquals(2525, mail.getServer().getPort());
		assertFalse(mail.getVerbosity());
		List<String> recipients = new ArrayList<>();
		mail.getRecipients().forEachRemaining(recipients::add);
		assertEquals(Arrays.asList("ops@acme.example", "ciso@acme.example"), recipients);
		StandardAlertFilter filter = (StandardAlertFilter) mail.getFilter();
		assertEquals(5, filter.getMaxAlerts());
		assertEquals(8, filter.getSeverityThreshold());
		assertTrue(filter.acceptScanStart() && filter.acceptScanFail());
		assertFalse(filter.acceptScanStop() || filter.acceptScanPause() || filter.acceptScanResume());
		assertEquals(0x1000000 | 0x4000000, filter.getTypeMask() & 0x7000000);

		List<IAlertSettings> disabled = list(site.getDisabledAlertSettings());
		assertEquals(1, disabled.size());
		SNMPAlertSettings trap = (SNMPAlertSettings) disabled.get(0);
		assertEquals(162, trap.getServer().getPort());
		assertEquals(-1, trap.getFilter().getMaxAlerts());
		assertEquals(0x1000000, trap.getFilter().getTypeMask());
	}

	@Test
	void postedSiteReadsInAndWritesOutSoThatItReadsBackTheSame() throws Exception
	{
		SiteConfig site = importSite(SITE);
		assertSite(site);

		StringWriter xml = new StringWriter();
		new SiteConfigExporter(new SiteWizardCredentialExporter(), null)
				.export(site, false, xml);
		assertSite(importSite(xml.toString()));
	}

	/** A console whose default locale writes decimals with a comma still writes the risk factor as the importer reads it. */
	@Test
	void siteExportedUnderACommaDecimalLocaleReadsBack() throws Exception
	{
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try
		{
			StringWriter xml = new StringWriter();
			new SiteConfigExporter(new SiteWizardCredentialExporter(), null).export(importSite(SITE), false, xml);
			assertSite(importSite(xml.toString()));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	void refusesASiteOrAlertThatCannotBeKept()
	{
		assertThrows(SAXParseException.class, () -> importSite("<Site name=\"x\"/>"));
		assertThrows(SAXParseException.class, () -> importSite("<Site id=\"1\" name=\"  \"/>"));
		assertThrows(SAXParseException.class, () -> importSite("<Site id=\"1\" name=\"x\"><Organization email=\"not-an-address\"/></Site>"));
		assertEquals("Country is not valid", assertThrows(SAXParseException.class,
				() -> importSite("<Site id=\"1\" name=\"x\"><Organization country=\"Atlantis\"/></Site>")).getMessage());
		assertThrows(SAXParseException.class, () -> importSite("<Site id=\"1\" name=\"x\"><Organization zip=\"12345678901234567\"/></Site>"));
		assertThrows(SAXParseException.class, () -> importSite("<Site id=\"1\" name=\"x\"><Hosts><host>bad host!</host></Hosts></Site>"));
		assertThrows(SAXException.class, () -> importSite("<Site id=\"1\" name=\"x\"><Alerting><Alert name=\"a\" enabled=\"1\">"
				+ "<snmpAlert community=\"public\"/></Alert></Alerting></Site>"));
		assertThrows(SAXException.class, () -> importSite("<Site id=\"1\" name=\"x\"><Alerting><Alert name=\"a\" enabled=\"1\">"
				+ "<syslogAlert server=\"log.example\" port=\"x\"/></Alert></Alerting></Site>"));
		assertEquals("At least one E-mail recipient must be specified.", assertThrows(RuntimeException.class,
				() -> importSite("<Site id=\"1\" name=\"x\"><Alerting><Alert name=\"a\" enabled=\"1\">"
						+ "<smtpAlert server=\"smtp.example\"/></Alert></Alerting></Site>")).getMessage());
		assertThrows(SAXException.class, () -> importSite("<Site id=\"1\" name=\"x\"><Alerting><Alert name=\"a\" enabled=\"1\">"
				+ "<vulnFilter confirmed=\"1\"/><syslogAlert server=\"log.example\"/></Alert></Alerting></Site>"));
	}
}
