package com.belbeno.nexpose.credentials.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.account.AccountResolverFacade;
import com.belbeno.nexpose.credentials.account.nexpose.NexposeAccountResolver;
import com.belbeno.nexpose.credentials.repo.JSONAccountMarshaller;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepository;
import com.belbeno.nexpose.nsc.api.credentials.CredentialResource;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A shared credential posted to the API, stored with the shipped schema and credentials.xml by the
 * repository that the console wires (its account marshaller and resolvers), and read back.
 */
class SharedCredentialTest
{
	@TempDir
	File m_dir;

	/**
	 * A credential shared with every site, off by default, is stored with its secret encrypted and
	 * reads back with its name, account and scope, without its password.
	 */
	@Test
	void storesAndReadsASharedCredential() throws Exception
	{
		KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(m_dir, "keystore"), "changeit".toCharArray());
		Certificate console = keys.createCertificate(null, "CN=console", null, 2048, KeyStoreManager.getDateYearsHence(1), "console", Mode.STANDARD);
		try (ScratchSchema schema = new ScratchSchema("shared_credential_test"))
		{
			ScanCredentialService service = credentialService(schema, keys, console);

			CredentialResource resource = new ObjectMapper().readValue("{\"service\": \"SSH\", \"name\": \"Linux root\", \"scope\": \"D\","
				+ " \"username\": \"root\", \"password\": \"s3cret\"}", CredentialResource.class);
			CredentialID id = service.createSharedCredential(resource.withCertificate(console).validate().assemble());

			Credential stored = service.getCredential(id);
			assertEquals("Linux root", stored.getName());
			assertEquals(CredentialScope.ALL_SITES_DISABLED_DEFAULT, stored.getScope());
			assertEquals("root", stored.getAccount().getFieldValue("USERNAME"));
			assertNotEquals("s3cret", stored.getAccount().getFieldValue("PASSWORD"));
			assertEquals(1, service.getAllCredentials().size());
		}
	}

	/**
	 * The credential service over the schema, with the repository that the console wires: its account marshaller
	 * (secrets encrypted for the console's certificate, whose key is in the key store) and resolvers.
	 */
	static ScanCredentialService credentialService(ScratchSchema schema, KeyStoreManager keys, Certificate console) throws Exception
	{
		AccountResolverFacade resolvers = new AccountResolverFacade(Arrays.asList(new NexposeAccountResolver()));
		ScanCredentialRepository repository = new ScanCredentialRepository();
		repository.setDataSource(schema.getDataSource()).setQueries(schema.queries("credentials.xml"));
		repository.setAccountMarshaller(new JSONAccountMarshaller(new SecretEncryptor(new Certificate[] {console}),
			new SecretDecryptor((X509Certificate) console, (RSAPrivateKey) keys.getPrivateKey("console"))));
		repository.setAccountResolverFacade(resolvers);
		repository.setUserProvider(() -> new User(1));
		ScanCredentialService service = new ScanCredentialService();
		service.setScanCredentialRepository(repository);
		service.setAccountResolverFacade(resolvers);
		return service;
	}
}
