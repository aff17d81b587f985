package com.belbeno.nexpose.credentials.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.File;
import java.io.StringReader;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A shared credential as the credential page posts it (POST /data/credential/shared/save), stored with the
 * shipped schema and credentials.xml and read back.
 */
class MultiSiteCredentialTest
{
	@TempDir
	File m_dir;

	/**
	 * The credential service over the schema, with a console certificate of its own.
	 */
	private ScanCredentialService credentialService(ScratchSchema schema) throws Exception
	{
		KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(m_dir, "keystore"), "changeit".toCharArray());
		Certificate console = keys.createCertificate(null, "CN=console", null, 2048, KeyStoreManager.getDateYearsHence(1), "console", Mode.STANDARD);
		return SharedCredentialTest.credentialService(schema, keys, console);
	}

	/**
	 * A credential without restrictions reads back with its service and account, and with an empty restriction, which
	 * the site configurations read (the stored 0 stands for none).
	 */
	@Test
	void credentialWithoutRestrictionsReadsBack() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("multi_site_credential_test"))
		{
			ScanCredentialService service = credentialService(schema);

			MultiSiteCredentialImporter importer = new MultiSiteCredentialImporter();
			importer.parse(new StringReader("<Credential><Name>lab cifs</Name><Services><Service type=\"cifs\"/></Services>"
				+ "<Account type=\"nexpose\"><Field name=\"USERNAME\">admin</Field><Field name=\"PASSWORD\">pw</Field></Account><Sites all=\"0\"/></Credential>"));
			CredentialID id = service.createSharedCredential(importer.buildCredential());

			Credential stored = service.getCredential(id);
			assertEquals("lab cifs", stored.getName());
			assertEquals("admin", stored.getAccount().getFieldValue("USERNAME"));
			assertEquals(new BooleanAndRestriction(), stored.getRestriction());
		}
	}

	/**
	 * A shared credential updated for one site keeps that site's own state, whatever state the other sites hold.
	 */
	@Test
	void updateForASiteKeepsThatSitesOwnState() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("multi_site_credential_test"))
		{
			ScanCredentialService service = credentialService(schema);
			schema.execute("INSERT INTO sites (site_id, site_name) VALUES (1, 'lab'), (2, 'office')");

			MultiSiteCredentialImporter importer = new MultiSiteCredentialImporter();
			importer.parse(new StringReader("<Credential><Name>lab cifs</Name><Services><Service type=\"cifs\"/></Services>"
				+ "<Account type=\"nexpose\"><Field name=\"USERNAME\">admin</Field></Account>"
				+ "<Sites all=\"0\"><Site id=\"1\"/><Site id=\"2\" enabled=\"0\"/></Sites></Credential>"));
			CredentialID id = service.createSharedCredential(importer.buildCredential());

			service.updateCredentialForSite(service.getCredential(id), new SiteID(1));
			assertTrue(service.getCredential(id).getSites().hasEnabledEntry(new SiteID(1)));
		}
	}
}
