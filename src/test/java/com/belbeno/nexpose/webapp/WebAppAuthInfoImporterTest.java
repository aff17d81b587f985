package com.belbeno.nexpose.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.auth.ICredentials;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.scan.ScanEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * Web application logins of a site, read back from the form the site configuration stores: sealed with the
 * console's key.
 */
class WebAppAuthInfoImporterTest
{
	private static ScanEncryptor s_encryptor;
	private static ScanDecryptor s_decryptor;

	/** Makes the console's key pair the way an administrator does, with the JDK's keytool. */
	@BeforeAll
	static void makeKeyPair() throws Exception
	{
		Path dir = Files.createTempDirectory("webappauth");
		File store = dir.resolve("nsc.p12").toFile();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "nsc", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=console", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor());

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			keyStore.load(in, "changeit".toCharArray());
		}
		X509Certificate certificate = (X509Certificate)keyStore.getCertificate("nsc");
		RSAPrivateKey key = (RSAPrivateKey)keyStore.getKey("nsc", "changeit".toCharArray());
		s_encryptor = new ScanEncryptor(new SecretEncryptor(new Certificate[] { certificate }));
		s_decryptor = new ScanDecryptor(new SecretDecryptor(certificate, key));
		store.delete();
		dir.toFile().delete();
	}

	private static WebAppAuthInfo importConfig(String xml) throws Exception
	{
		WebAppAuthInfoImporter importer = new WebAppAuthInfoImporter(s_encryptor, s_decryptor);
		importer.parse(new StringReader(xml));
		return importer.buildWebAppConfig();
	}

	/** A configuration in the form the site configuration stores it: its credentials sealed in the element's text. */
	private static String stored(String attributes, ICredentials credentials) throws Exception
	{
		return "<WebAppConfig " + attributes + ">"
				+ s_encryptor.encrypt(credentials).toSecurityBlob() + "</WebAppConfig>";
	}

	@Test
	void storedHeaderLoginIsReadBackAndResealed() throws Exception
	{
		HTTPHeaderCredentials headers = new HTTPHeaderCredentials("http://intranet/", "denied",
				Collections.singletonMap("Cookie", "sid=1"));
		WebAppAuthInfo read = importConfig(stored("id=\"5\" type=\"httpheaders\" name=\"Intranet\" enabled=\"1\"", headers));

		assertEquals(5, read.getWebConfigID().getID());
		assertEquals("Intranet", read.getName());
		assertTrue(read.isEnabled());
		assertEquals(WebAppAuthType.HTTP_HEADER, read.getType());
		assertEquals("http://intranet/", read.getBaseURL());
		assertEquals("denied", read.getSoft403());
		assertEquals(headers.getHeaders(), ((HTTPHeaderCredentials)s_decryptor.decrypt(read.getWebCredentials())).getHeaders());
	}

	@Test
	void storedFormLoginLogsInAtItsLoginPage() throws Exception
	{
		HTMLFormCredentials form = new HTMLFormCredentials("http://shop/", "http://shop/login", "",
				new HTMLForm("http://shop/login", "login", "/auth", "POST", "", Collections.emptySet()));
		WebAppAuthInfo read = importConfig(stored("id=\"6\" type=\"htmlform\" name=\"Shop\" enabled=\"0\"", form));

		assertFalse(read.isEnabled());
		assertEquals(WebAppAuthType.HTML_FORM, read.getType());
		assertEquals("http://shop/login", read.getLogonURL());
		assertEquals("http://shop/", read.getBaseURL());
	}

	@Test
	void refusesASealedConfigurationThatDoesNotDecrypt()
	{
		assertThrows(SAXParseException.class, () -> importConfig("<WebAppConfig id=\"7\" name=\"x\">S:AAAA</WebAppConfig>"));
	}
}
