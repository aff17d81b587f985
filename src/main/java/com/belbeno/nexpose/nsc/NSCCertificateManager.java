/*
 * Reads and creates the certificate served by the web interface, kept in keystore files under the
 * keystores folder of the root directory. getWebCertificates prefers the web keystore file and its
 * fixed alias, and falls back to the main keystore under the configured name. createWebCertificate
 * writes a new certificate into the web keystore under that fixed alias, so later reads take the
 * first path. Every keystore is opened with the same password field.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.content.SMimeContentSignature;
import com.belbeno.credential.FIPSMode;
import com.belbeno.credential.cert.KeyStoreManager;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class NSCCertificateManager
{
    private static final String NSC_WEB_KEYSTORE_ALIAS = "nscweb";
    /**
     * The com.belbeno.nsc.web.keystore.password setting (a system or custom property), read once at
     * the start; without it, the built-in password, which the keystores made before it have.
     */
    static final char[] NSC_WEB_KEYSTORE_PASSWORD = System.getProperty("com.belbeno.nsc.web.keystore.password",
            new String(new char[]{'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e'})).toCharArray();


    public static X509Certificate[] getWebCertificates() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        File ksDir = new File(NSC.getRootDir(), "keystores");
        File nscWebKsFile = new File(ksDir, "nscweb.ks");

        Certificate[] webCert;

        if (nscWebKsFile.exists())
        {
            // Get or create the NSC web keystore...
            KeyStoreManager nscWebKsMgr = KeyStoreManager.getInstance(false, nscWebKsFile, NSC_WEB_KEYSTORE_PASSWORD);
            webCert = nscWebKsMgr.getCertificateChain(NSC_WEB_KEYSTORE_ALIAS);
        }
        else
        {
            // fall back to the NSC keystore with the NSC certificate
            KeyStoreManager nscKsMgr = KeyStoreManager.getInstance(false, new File(ksDir, "nsc.ks"), NSC_WEB_KEYSTORE_PASSWORD);
            // Fallback: the chain stored in the main keystore under the configured name.
            webCert = nscKsMgr.getCertificateChain(NSC.getConfig().getName());
        }

        // The chain comes back as Certificate[], which cannot be cast to X509Certificate[].
        // Copying into a new typed array gives the return type, and any element that is not an
        // X509Certificate raises an ArrayStoreException.
        return Arrays.copyOf(webCert, webCert.length, X509Certificate[].class);
    }

    /**
     * The key size is clamped first: 1024 becomes 2048, 8192 becomes 4096, and 3072 is used as is.
     */
    public static X509Certificate createWebCertificate(String certCommonName,
                                                       int keySize, String oidDigestAlgorithm, int expirationYearsFromNow)
            throws IOException, CertificateException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            SignatureException, UnrecoverableKeyException, NoSuchProviderException {
        // Clamp the key size between 2048 and 4096 bits
        if (keySize < 2048) keySize = 2048;
        else if (keySize > 4096) keySize = 4096;

        File ksDir = new File(NSC.getRootDir(), "keystores");
        // Creates the folder on first use so the keystore file can be placed in it. The result is
        // not checked.
        ksDir.mkdirs();

        // Get or create the NSC web keystore...
        KeyStoreManager nscWebKsMgr = KeyStoreManager.getInstance(false, new File(ksDir, "nscweb.ks"), NSC_WEB_KEYSTORE_PASSWORD);

        // The digest algorithm name is turned into an OID, and the expiry date is counted in whole
        // years from now.
        X509Certificate cert = (X509Certificate) nscWebKsMgr.createCertificate(
                null, certCommonName, null, keySize,
                SMimeContentSignature.javaSignatureAlgorithmToOid(oidDigestAlgorithm),
                KeyStoreManager.getDateYearsHence(expirationYearsFromNow),
                NSC_WEB_KEYSTORE_ALIAS,
                FIPSMode.getCryptoMode());
        nscWebKsMgr.flush();

        return cert;
    }

    /**
     * Returns the NSC web keystore file.
     */
    public static File getWebKeyStoreFile()
    {
        // This is the same path the other methods of this class build.
        File ksDir = new File(NSC.getRootDir(), "keystores");
        return new File(ksDir, "nscweb.ks");
    }

    /**
     * Returns the NSC web keystore manager instance.
     */
    public static KeyStoreManager getWebKeyStoreMgr() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
            return KeyStoreManager.getInstance(false, getWebKeyStoreFile(), NSC_WEB_KEYSTORE_PASSWORD);
    }
}
