package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.KeyCredentialsConverter;
import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.legacy.LegacyCredential;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.nexpose.scan.ServiceCredentials;
import com.belbeno.nexpose.site.SiteConfig;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Site credentials sent through the XML API 1.1 as the site configuration exporter writes them.
 */
class APICredentialImporterTest
{
    @TempDir
    File m_dir;

    /**
     * A blob wrapped with its credential's ID keeps the ID, and the credential holds the wrapped
     * credentials themselves, not the wrapper.
     */
    @Test
    void unwrapsAnExportedCredential() throws Exception
    {
        KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(m_dir, "keystore"), "changeit".toCharArray());
        Certificate console = keys.createCertificate(null, "CN=console", null, 2048, KeyStoreManager.getDateYearsHence(1), "console", Mode.STANDARD);
        ScanEncryptor encryptor = new ScanEncryptor(console);
        ScanDecryptor decryptor = new ScanDecryptor((X509Certificate) console, (RSAPrivateKey) keys.getPrivateKey("console"));
        APICredentialImporter importer = new APICredentialImporter(encryptor, decryptor, new KeyCredentialsConverter());
        importer.setRunnableScanConfig(new SiteConfig(SiloID.DEFAULT_SILO_ID));

        Credential credential = importer.buildScanCredential(encryptor.encrypt(new LegacyCredential(7, new UserCredentials("svc-scan", "secret", "CORP"))),
            "cifs", ServiceCredentials.ALL_HOSTS, -1);

        assertEquals(7, credential.getID().getID());
        ICredentials stored = decryptor.decrypt((EncryptedCredentials<? extends ICredentials>) credential.getServices().get(0).resolveCredentials());
        assertEquals("svc-scan", ((UserCredentials) stored).getUserId());
        // The stored credential's service, encrypted apart: the site save keeps the stored credential.
        assertEquals(credential.getServices(), List.of(new Service<>(ServiceCategory.CIFS, new Properties(), encryptor.encrypt(stored))));
    }
}
