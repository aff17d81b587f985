package com.belbeno.nexpose.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;

import java.io.File;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stored credentials: encrypted for the console's certificates, kept as hex blobs, and read back
 * only with the private key of a certificate that they were encrypted for.
 */
class EncryptedUserCredentialsTest
{
    @TempDir
    File m_dir;

    @Test
    void blobsDecryptOnlyWithTheKeyOfTheirCertificate() throws Exception
    {
        KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(m_dir, "keystore"), "changeit".toCharArray());
        Certificate console = keys.createCertificate(null, "CN=console", null, 2048, KeyStoreManager.getDateYearsHence(1), "console", Mode.STANDARD);
        Certificate other = keys.createCertificate(null, "CN=other", null, 2048, KeyStoreManager.getDateYearsHence(1), "other", Mode.STANDARD);

        EncryptedUserCredentials encrypted = new EncryptedUserCredentials(new UserCredentials("admin", "pa\u00DFword", null), console);

        EncryptedUserCredentials stored = new EncryptedUserCredentials(console, encrypted.toKeyBlob(console), encrypted.toUsernameBlob(),
            encrypted.toPasswordBlob(), encrypted.toRealmBlob());
        UserCredentials read = stored.decrypt(console, keys.getPrivateKey("console"));
        assertEquals("admin", read.getUserId());
        assertEquals("pa\u00DFword", read.getPassword());
        assertEquals("", read.getAuthenticationRealm());

        assertNull(encrypted.decrypt(other, keys.getPrivateKey("other")));
        assertThrows(RuntimeException.class, () -> encrypted.toKeyBlob(other));
    }
}
