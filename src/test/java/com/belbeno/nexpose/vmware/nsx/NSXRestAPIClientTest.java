package com.belbeno.nexpose.vmware.nsx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import nsxmanager.NsxManagerStandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The NSX client's program against the NSX Manager stand-in on 127.0.0.1:443, the port that the client
 * calls: the API versions, and the two service managers registered through the client.
 */
class NSXRestAPIClientTest
{
	@TempDir
	Path m_dir;

	@Test
	void listsVersionsAndRegisteredServiceManagers() throws Exception
	{
		File keyStoreFile = new File(m_dir.toFile(), "nsx.p12");
		ManageCertificates.main((InputStream) null, null, null, "generate-self-signed-certificate", "--keystore", keyStoreFile.getPath(),
			"--keystore-password", "changeit", "--keystore-type", "PKCS12", "--alias", "nsx", "--subject-dn", "CN=127.0.0.1");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile))
		{
			keyStore.load(in, "changeit".toCharArray());
		}
		NsxManagerStandIn manager = new NsxManagerStandIn(443, keyStore, "changeit".toCharArray(), "admin", "secret");
		manager.start();
		try
		{
			NSXRestAPIClient client = new NSXRestAPIClient("127.0.0.1", "admin", "secret");
			new CreateServiceManager(new NexposeServiceManager("10.0.0.5", 3780, "nxadmin", "pw", "AB:CD")).doRequest(client);
			new CreateServiceManager(new NexposeServiceManager("10.0.0.6", 3781, "nxadmin", "pw", "EF:01")).doRequest(client);

			List<String> modules = new ArrayList<>();
			for (APIModuleVersion version : new GetVersions().doRequest(client))
				modules.add(version.getName() + " " + version.getVersion());
			assertEquals(List.of("versions 1.0", "service insertion 2.0"), modules);

			List<String> managers = new ArrayList<>();
			for (NexposeServiceManager found : new GetServiceManagers().doRequest(client))
				managers.add(found.getID() + " " + found.getHostname() + ":" + found.getPort() + " " + found.getSSLThumbprint());
			assertEquals(List.of("servicemanager-1 10.0.0.5:3780 AB:CD", "servicemanager-2 10.0.0.6:3781 EF:01"), managers);

			assertThrows(HttpClientErrorException.class, () -> new GetVersions().doRequest(new NSXRestAPIClient("127.0.0.1", "admin", "wrong")));
			assertThrows(IllegalArgumentException.class, () -> NSXRestAPIClient.main(new String[] { "127.0.0.1", "admin" }));
		}
		finally
		{
			manager.stop();
		}
	}
}
