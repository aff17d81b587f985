/*
 * Wraps credentials into EncryptedCredentials. The one-argument encrypt uses an encryptor fixed at
 * construction, while the two-argument form builds a one-certificate encryptor for that call only
 * and leaves the stored one unused.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.crypt.SecretEncryptor;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

public class ScanEncryptor
{
    private SecretEncryptor m_encryptor;

    public ScanEncryptor(Certificate certificate)
    {
        // The single certificate is wrapped in a one-element array for SecretEncryptor.
        this(new SecretEncryptor(new Certificate[]{certificate}));
    }

    public ScanEncryptor(SecretEncryptor encryptor)
    {
        m_encryptor = encryptor;
    }

    public EncryptedCredentials<? extends ICredentials> encrypt(ICredentials credentials) throws GeneralSecurityException
    {
        return new EncryptedCredentials<>(credentials, m_encryptor);
    }

    public EncryptedCredentials<? extends ICredentials> encrypt(ICredentials credentials, Certificate certificate) throws GeneralSecurityException
    {
        return new EncryptedCredentials<>(credentials, new SecretEncryptor(new Certificate[]{certificate}));
    }
}
