package com.belbeno.nexpose.credentials.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.PortRangeRestriction;
import com.belbeno.nexpose.credentials.restriction.WildcardAddressRestriction;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * Scan credentials written to XML and read back, as the console's shared-credential and site pages do.
 */
class CredentialXmlTest
{
	private static Credential credential(CredentialScope scope, CredentialSiteAssociations sites, BooleanAndRestriction restriction)
	{
		Account account = new Account("tds");
		account.setFieldValue("username", "sa");
		account.setFieldValue("password", "p<&>\"w");
		Properties properties = new Properties();
		properties.setProperty("USEWINDOWSAUTH", "1");
		return new Credential(new CredentialID(7), restriction,
				Collections.singletonList(new Service<>(ServiceCategory.TDS, properties, null)), scope,
				"Database \"prod\"", "Finance & HR", "tds", account, sites);
	}

	private static IScanCredentialService serviceHolding(Credential stored)
	{
		return (IScanCredentialService)Proxy.newProxyInstance(CredentialXmlTest.class.getClassLoader(),
				new Class<?>[] { IScanCredentialService.class }, (proxy, method, args) -> {
					if (!method.getName().equals("getSharedCredential"))
						throw new UnsupportedOperationException(method.getName());
					if (stored == null || !stored.getID().equals(args[0]))
						throw new NoSuchCredentialException("No credential " + args[0]);
					return stored;
				});
	}

	private static Credential importShared(String xml) throws Exception
	{
		MultiSiteCredentialImporter importer = new MultiSiteCredentialImporter();
		importer.parse(new StringReader(xml));
		return importer.buildCredential();
	}

	@Test
	void sharedCredentialRoundTripsThroughExportAndImport() throws Exception
	{
		CredentialSiteAssociations sites = CredentialSiteAssociations.createWithEnabled(new SiteID(3));
		sites.disableSite(new SiteID(4));
		BooleanAndRestriction restriction = new BooleanAndRestriction(new WildcardAddressRestriction("10.0.0.5"),
				new PortRangeRestriction(1433, 1433));
		Credential stored = credential(CredentialScope.ALL_SITES_DISABLED_DEFAULT, sites, restriction);

		StringWriter xml = new StringWriter();
		new MultiSiteCredentialExporter().export(serviceHolding(stored), new CredentialID(7), xml);
		Credential read = importShared(xml.toString());

		assertEquals(new CredentialID(7), read.getID());
		assertEquals("Database \"prod\"", read.getName());
		assertEquals("Finance & HR", read.getDescription());
		assertEquals("tds", read.getAccountType());
		assertEquals("p<&>\"w", read.getAccount().getFieldValue("password"));
		assertEquals("sa", read.getAccount().getFieldValue("username"));
		assertEquals(1, read.getServices().size());
		assertEquals(ServiceCategory.TDS, read.getServices().get(0).getServiceCategory());
		assertEquals("1", read.getServices().get(0).getProperties().getProperty("USEWINDOWSAUTH"));
		assertEquals(restriction, read.getRestriction());
		assertEquals(CredentialScope.ALL_SITES_DISABLED_DEFAULT, read.getScope());
		assertArrayEquals(new SiteID[] { new SiteID(3) }, read.getSites().getEnabledSites());
		assertArrayEquals(new SiteID[] { new SiteID(4) }, read.getSites().getDisabledSites());
	}

	@Test
	void exportMarksNewAndMissingSharedCredentials() throws Exception
	{
		StringWriter xml = new StringWriter();
		new MultiSiteCredentialExporter().export(serviceHolding(null), new CredentialID(-1), xml);
		assertEquals("<Credential shared=\"1\"/>", xml.toString());

		xml = new StringWriter();
		new MultiSiteCredentialExporter().export(serviceHolding(null), new CredentialID(9), xml);
		assertEquals("<Credential/>", xml.toString());
	}

	@Test
	void exportRefusesRestrictionsThatCannotBeReadBack()
	{
		Credential wildcard = credential(CredentialScope.ALL_SITES_ENABLED_DEFAULT, null,
				new BooleanAndRestriction(new WildcardAddressRestriction("10.0.0.*")));
		Credential range = credential(CredentialScope.ALL_SITES_ENABLED_DEFAULT, null,
				new BooleanAndRestriction(new PortRangeRestriction(1, 1024)));

		assertThrows(RuntimeException.class, () -> new MultiSiteCredentialExporter().export(wildcard, new StringWriter()));
		assertThrows(RuntimeException.class, () -> new MultiSiteCredentialExporter().export(range, new StringWriter()));
	}

	@Test
	void importRefusesWhatACredentialCannotHold()
	{
		String head = "<Credential id=\"7\"><Name>n</Name><Account type=\"ssh\"><Field name=\"username\">u</Field></Account>";
		List<String> refused = new ArrayList<>();
		refused.add(head + "<Services><Service type=\"ssh\"/><Service type=\"telnet\"/></Services></Credential>");
		refused.add(head + "<Services><Service type=\"ssh\"><Property name=\"USEWINDOWSAUTH\" value=\"1\"/></Service></Services></Credential>");
		refused.add(head + "<Services><Service type=\"tds\"><Property name=\"PORT\" value=\"1\"/></Service></Services></Credential>");
		refused.add(head + "<Restrictions><Restriction type=\"host\">10.0.*.1</Restriction></Restrictions></Credential>");
		refused.add(head + "<Restrictions><Restriction type=\"subnet\">10.0.0.0/8</Restriction></Restrictions></Credential>");
		refused.add(head + "<Restrictions><Restriction>22</Restriction></Restrictions></Credential>");

		for (String xml : refused)
			assertThrows(SAXParseException.class, () -> importShared(xml), xml);
	}

	@Test
	void siteCredentialCarriesWhetherItsSiteUsesIt() throws Exception
	{
		SiteID site = new SiteID(3);
		Credential sharedOffHere = credential(CredentialScope.ALL_SITES_ENABLED_DEFAULT,
				CredentialSiteAssociations.createWithDisabled(site), new BooleanAndRestriction());
		Credential sharedDefault = credential(CredentialScope.ALL_SITES_ENABLED_DEFAULT, null, new BooleanAndRestriction());

		StringWriter xml = new StringWriter();
		new SiteCredentialExporter(site).export(sharedOffHere, xml);
		assertTrue(xml.toString().startsWith("<Credential id=\"7\" shared=\"1\" enabled=\"0\">\n"), xml.toString());
		xml = new StringWriter();
		new SiteCredentialExporter(site).export(sharedDefault, xml);
		assertTrue(xml.toString().startsWith("<Credential id=\"7\" shared=\"1\" enabled=\"1\">\n"), xml.toString());

		SiteCredentialImporter importer = new SiteCredentialImporter();
		importer.setSiteID(site);
		importer.parse(new StringReader(xml.toString()));
		Credential read = importer.buildCredential();
		assertEquals(CredentialScope.SITE_SPECIFIC, read.getScope());
		assertTrue(read.getSites().hasEnabledEntry(site));

		importer.parse(new StringReader(xml.toString().replace("enabled=\"1\"", "enabled=\"0\"")));
		assertTrue(importer.buildCredential().getSites().hasDisabledEntry(site));
	}
}
