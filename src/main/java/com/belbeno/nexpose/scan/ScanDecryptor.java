/*
 * Decrypts encrypted credentials with a SecretDecryptor that is either built from an X.509
 * certificate and RSA private key or passed in ready-made. Each decrypt hands that decryptor to
 * the credentials object, which does the work and may throw GeneralSecurityException.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.crypt.SecretDecryptor;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Objects;

public class ScanDecryptor
{
    private final SecretDecryptor m_secretDecryptor;

    public ScanDecryptor(X509Certificate publicKey, RSAPrivateKey privateKey)
    {
        this(new SecretDecryptor(publicKey,privateKey));
    }

    public ScanDecryptor(SecretDecryptor decryptor)
    {
        // Rejecting null here means decrypt can always pass a real decryptor.
        m_secretDecryptor = Objects.requireNonNull(decryptor,"The secret decryptor must not be null");
    }

    public ICredentials decrypt(EncryptedCredentials<? extends ICredentials> encryptedCredentials) throws GeneralSecurityException
    {
        return encryptedCredentials.decrypt(m_secretDecryptor);
    }
}
