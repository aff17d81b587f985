package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scan credentials: encrypted for the console's certificate, stored as a security blob, and read
 * back only with that certificate's private key.
 */
class ScanEncryptorTest
{
    @TempDir
    File m_dir;

    @Test
    void storedCredentialsDecryptOnlyWithTheConsoleKey() throws Exception
    {
        KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(m_dir, "keystore"), "changeit".toCharArray());
        Certificate console = keys.createCertificate(null, "CN=console", null, 2048, KeyStoreManager.getDateYearsHence(1), "console", Mode.STANDARD);
        keys.createCertificate(null, "CN=other", null, 2048, KeyStoreManager.getDateYearsHence(1), "other", Mode.STANDARD);

        UserCredentials credentials = new UserCredentials("svc-scan", "pa55 word", "CORP");
        String blob = new ScanEncryptor(console).encrypt(credentials).toSecurityBlob();
        assertFalse(blob.contains("pa55"));

        EncryptedCredentials<? extends ICredentials> stored = new EncryptedCredentials<>(blob);
        UserCredentials read = (UserCredentials) new ScanDecryptor((X509Certificate) console, (RSAPrivateKey) keys.getPrivateKey("console")).decrypt(stored);
        assertEquals("svc-scan", read.getUserId());
        assertEquals("pa55 word", read.getPassword());
        assertEquals("CORP", read.getAuthenticationRealm());

        assertThrows(GeneralSecurityException.class, () -> new ScanDecryptor((X509Certificate) keys.getCertificate("other"),
            (RSAPrivateKey) keys.getPrivateKey("other")).decrypt(stored));
    }
}
