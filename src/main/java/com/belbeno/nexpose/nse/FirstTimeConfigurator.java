package com.belbeno.nexpose.nse;

import com.belbeno.credential.FIPSMode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.nexpose.util.IFirstTimeConfigurator;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

/**
 * Configures the local scan engine the first time: makes its directory and the key pair and
 * certificate that it shows the console, or loads those made before.
 */
public class FirstTimeConfigurator implements IFirstTimeConfigurator
{
    /** The password of the engine's keystore. */
    private static final char[] KEYSTORE_PASSWORD = "nse-keystore".toCharArray();

    /** The distinguished name of the engine's certificate. */
    private static final String NSE_DN = "CN=Local Scan Engine";

    private final File m_nseDir;
    private X509Certificate m_nseCert;

    public FirstTimeConfigurator(File nseDir)
    {
        m_nseDir = nseDir;
    }

    /**
     * Loads the engine's certificate, or makes the key pair and a certificate valid for ten years
     * when the engine has none.
     */
    @Override
    public void configure() throws Exception
    {
        File keyStoreDir = new File(m_nseDir, "keystores");
        if (!keyStoreDir.isDirectory() && !keyStoreDir.mkdirs())
            throw new IOException("The scan engine's keystore directory " + keyStoreDir + " cannot be made.");

        KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(false, new File(keyStoreDir, "nse.ks"), KEYSTORE_PASSWORD);
        Iterator<String> aliases = keyStoreManager.getPrivateKeyAliases();
        if (aliases.hasNext())
        {
            m_nseCert = (X509Certificate) keyStoreManager.getCertificate(aliases.next());
            return;
        }

        m_nseCert = (X509Certificate) keyStoreManager.createCertificate(null, KeyStoreManager.getFixedUpCertName(NSE_DN), null, 4096,
            KeyStoreManager.getDateYearsHence(10), null, FIPSMode.getCryptoMode());
        keyStoreManager.flush();
    }

    /**
     * @return the engine's certificate, once configured.
     */
    public X509Certificate getNSECert()
    {
        return m_nseCert;
    }
}
