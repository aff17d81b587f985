package com.belbeno.cert;

import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.jce.PKCS10CertificationRequest;

import com.belbeno.credential.cert.KeyStoreManager;

/**
 * Writes certificate signing requests (PKCS #10) for the keys of a key store.
 */
public final class CertificateRequestGenerator
{
    /**
     * Writes, in PEM form, a request for a certificate of the subject and public key of the
     * alias's certificate, signed with its private key (SHA-256 with RSA).
     */
    public static void generateCSR(KeyStoreManager keyStore, String alias, PrintStream out) throws GeneralSecurityException
    {
        Certificate certificate = keyStore.getCertificate(alias);
        PrivateKey key = keyStore.getPrivateKey(alias);
        if (!(certificate instanceof X509Certificate) || key == null)
            throw new GeneralSecurityException("The key store has no key and X.509 certificate of the alias " + alias + ".");

        PKCS10CertificationRequest request = new PKCS10CertificationRequest("SHA256withRSA",
            ((X509Certificate)certificate).getSubjectX500Principal(), certificate.getPublicKey(), null, key);
        out.println("-----BEGIN CERTIFICATE REQUEST-----");
        out.println(Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(request.getEncoded()));
        out.println("-----END CERTIFICATE REQUEST-----");
        out.flush();
    }

    private CertificateRequestGenerator()
    {
    }
}
