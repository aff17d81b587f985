package com.belbeno.nexpose.nsc;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belbeno.credential.cert.KeyStoreManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web server's own certificate, which the administration page makes into keystores/nscweb.ks.
 */
class NSCCertificateManagerTest
{
    @Test
    void theWebKeystoreIsMadeWithThePasswordThatTheSettingNames(@TempDir Path root) throws Exception
    {
        Field rootDir = NSC.class.getDeclaredField("ms_rootDir");
        rootDir.setAccessible(true);
        rootDir.set(null, root.toFile());
        System.setProperty("com.belbeno.nsc.web.keystore.password", "own-secret");
        try
        {
            NSCCertificateManager.createWebCertificate("CN=console", 2048, "SHA256withRSA", 1);

            KeyStore keyStore = KeyStore.getInstance(NSCCertificateManager.getWebKeyStoreFile(), "own-secret".toCharArray());
            assertNotNull(keyStore.getKey("nscweb", "own-secret".toCharArray()));
        }
        finally
        {
            System.clearProperty("com.belbeno.nsc.web.keystore.password");
            KeyStoreManager.removeKeyStoreManager(new File(root.toFile(), "keystores/nscweb.ks"));
            rootDir.set(null, null);
        }
    }
}
