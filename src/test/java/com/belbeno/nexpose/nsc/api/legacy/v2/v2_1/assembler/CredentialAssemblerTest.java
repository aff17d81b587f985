package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.auth.ChainableCredentials;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.net.ssh.SSHPublicKeyCredentials;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SSHPublicKeyResource;
import com.belbeno.nexpose.scan.ScanDecryptor;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A credential sent to the v2.1 API, as the scan takes it: encrypted for the console.
 */
class CredentialAssemblerTest
{
    @TempDir
    File m_dir;

    /**
     * An SSH key login that elevates its privileges hands on the elevation user and password.
     */
    @Test
    void chainsTheElevationToAnSSHKeyLogin() throws Exception
    {
        KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(m_dir, "keystore"), "changeit".toCharArray());
        Certificate console = keys.createCertificate(null, "CN=console", null, 2048, KeyStoreManager.getDateYearsHence(1), "console", Mode.STANDARD);
        CredentialAssembler assembler = new CredentialAssembler();
        assembler.setSecretEncryptor(new SecretEncryptor(new Certificate[] {console}));

        SSHPublicKeyResource resource = new SSHPublicKeyResource("ssh-key");
        resource.setName("key login");
        resource.setUserName("scan");
        resource.setPermissionElevationType("SUDO");
        resource.setPermissionElevationUser("root");
        resource.setPermissionElevationPassword("s3cret");
        Credential credential = assembler.toCredential(null, null, resource);

        EncryptedCredentials<?> stored = (EncryptedCredentials<?>) credential.getServices().get(0).resolveCredentials();
        SSHPublicKeyCredentials login = (SSHPublicKeyCredentials) new ScanDecryptor((X509Certificate) console,
            (RSAPrivateKey) keys.getPrivateKey("console")).decrypt(stored);
        ChainableCredentials elevation = (ChainableCredentials) login.nextCredential();
        assertEquals("root", elevation.getUserId());
        assertEquals("s3cret", elevation.getPassword());
    }
}
