package com.belbeno.nexpose.credentials;

import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.service.api.IEncryptor;

import java.nio.charset.StandardCharsets;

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
     */
    @Override
    public byte[] encrypt(String value)
    {
        return m_encryptor.protect(value.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the value that {@link #encrypt(String)} protected.
     */
    @Override
    public String decrypt(byte[] value)
    {
        return new String(m_decryptor.unprotect(new String(value, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }
}
