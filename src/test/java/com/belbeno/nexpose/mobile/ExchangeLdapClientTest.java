package com.belbeno.nexpose.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The directory client against an in-memory directory server on 127.0.0.1, on the ports that the client
 * names (389 for LDAP, 636 for LDAPS): two devices, a validation entry and an old device in the directory.
 */
class ExchangeLdapClientTest
{
	@TempDir
	Path m_dir;

	private InMemoryDirectoryServer m_server;
	private SSLContext m_defaultContext;

	@BeforeEach
	void startServer() throws Exception
	{
		File keyStore = new File(m_dir.toFile(), "server.jks");
		ManageCertificates.main((java.io.InputStream) null, null, null, "generate-self-signed-certificate", "--keystore", keyStore.getPath(),
			"--keystore-password", "changeit", "--alias", "server", "--subject-dn", "CN=127.0.0.1", "--subject-alternative-name-ip-address", "127.0.0.1");
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example");
		config.setSchema(null);
		config.addAdditionalBindCredentials("CN=admin,DC=corp,DC=example", "secret");
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 389, null),
			InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 636,
				new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray()), null).createSSLServerSocketFactory(), null));
		m_server = new InMemoryDirectoryServer(config);
		m_server.add("dn: DC=corp,DC=example", "objectClass: domain", "dc: corp");
		device("phone-1", "iPhone", "20261201101500.0Z");
		device("tablet-2", "Android", "20261202111600.0Z");
		device("validate", "iPhone", "20261203121700.0Z");
		device("old-3", "Android", "20200101000000.0Z");
		m_server.startListening();

		m_defaultContext = SSLContext.getDefault();
		SSLContext.setDefault(new SSLUtil(new TrustAllTrustManager()).createSSLContext());
	}

	private void device(String id, String os, String changed) throws Exception
	{
		String dn = "CN=" + id + ",DC=corp,DC=example";
		m_server.add("dn: " + dn, "objectClass: msExchActiveSyncDevice", "distinguishedName: " + dn, "msExchDeviceID: " + id,
			"msExchDeviceOS: " + os, "msExchDeviceUserAgent: agent-" + id, "msExchUserDisplayName: User " + id,
			"whenCreated: 20190101000000.0Z", "whenChanged: " + changed);
	}

	@AfterEach
	void stopServer()
	{
		SSLContext.setDefault(m_defaultContext);
		m_server.shutDown(true);
	}

	/**
	 * Over plain LDAP (through its timeout socket factory) and over LDAPS, the client lists the devices changed
	 * since the given date, leaving out validation entries; a wrong password is refused.
	 */
	@Test
	void listsActiveSyncDevicesOverLdapAndLdaps() throws Exception
	{
		Date since = new Date(System.currentTimeMillis() - 5L * 365 * 24 * 3600 * 1000);
		for (String protocol : new String[] { "ldap", "ldaps" })
		{
			try (ExchangeLdapClient client = new ExchangeLdapClient(protocol, "127.0.0.1", "CN=admin,DC=corp,DC=example", "secret"))
			{
				List<String> ids = new ArrayList<>();
				for (ActiveSyncDeviceInfo device : client.getActiveSyncDevices(since))
					ids.add(device.getDeviceId() + " " + device.getOs() + " " + device.getUserDisplayName());
				ids.sort(null);
				assertEquals(List.of("phone-1 iPhone User phone-1", "tablet-2 Android User tablet-2"), ids, protocol);
			}
		}
		assertThrows(AuthenticationException.class, () -> new ExchangeLdapClient("ldap", "127.0.0.1", "CN=admin,DC=corp,DC=example", "wrong"));
		assertThrows(IllegalArgumentException.class, () -> new ExchangeLdapClient("http", "127.0.0.1", "admin", "secret"));
	}
}
