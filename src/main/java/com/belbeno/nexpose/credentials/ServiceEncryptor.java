package com.belbeno.nexpose.credentials;

import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.service.api.IEncryptor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Encrypts the secrets that services keep (discovery connections, proxy credentials) with the
 * console's secret encryptor, and decrypts them with its secret decryptor.
 */
public class ServiceEncryptor implements IEncryptor
{
    private final SecretEncryptor m_encryptor;
    private final SecretDecryptor m_decryptor;

    public ServiceEncryptor(SecretEncryptor encryptor, SecretDecryptor decryptor)
    {
        m_encryptor = encryptor;
        m_decryptor = decryptor;
    }

    /**
     * @return the protected form of the value, as UTF-8 bytes.
     * @throws IllegalStateException if the value cannot be protected.
     */
    @Override
    public byte[] encrypt(String value)
    {
        try
        {
            return m_encryptor.protect(value.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("The value cannot be encrypted.", e);
        }
    }

    /**
     * @return the value that {@link #encrypt(String)} protected.
     * @throws IllegalStateException if the value cannot be unprotected.
     */
    @Override
    public String decrypt(byte[] value)
    {
        try
        {
            return new String(m_decryptor.unprotect(new String(value, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("The value cannot be decrypted.", e);
        }
    }
}
