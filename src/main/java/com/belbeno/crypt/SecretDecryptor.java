package com.belbeno.crypt;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Reads the secrets that a {@link SecretEncryptor} protected for the certificate, with its
 * private key.
 */
public class SecretDecryptor
{
    private final X509Certificate m_certificate;
    private final RSAPrivateKey m_privateKey;

    public SecretDecryptor(X509Certificate certificate, RSAPrivateKey privateKey)
    {
        m_certificate = certificate;
        m_privateKey = privateKey;
    }

    /**
     * Returns the bytes of the protected secret.
     *
     * @throws GeneralSecurityException When the text is not a secret protected for this
     *         certificate, or it was changed.
     */
    public byte[] unprotect(String protectedSecret) throws GeneralSecurityException
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(protectedSecret)));
            if (in.readByte() != SecretEncryptor.FORMAT)
                throw new GeneralSecurityException("The secret is not in a known format.");

            byte[] own = SecretEncryptor.fingerprint(m_certificate);
            byte[] wrappedKey = null;
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++)
            {
                byte[] fingerprint = readBlock(in);
                byte[] wrapped = readBlock(in);
                if (Arrays.equals(fingerprint, own))
                    wrappedKey = wrapped;
            }
            if (wrappedKey == null)
                throw new GeneralSecurityException("The secret was not protected for this certificate.");

            byte[] iv = readBlock(in);
            byte[] cipherText = readBlock(in);

            Cipher unwrap = Cipher.getInstance(SecretEncryptor.KEY_TRANSFORMATION);
            unwrap.init(Cipher.UNWRAP_MODE, m_privateKey);
            Key key = unwrap.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);

            Cipher data = Cipher.getInstance(SecretEncryptor.DATA_TRANSFORMATION);
            data.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(SecretEncryptor.TAG_BITS, iv));
            return data.doFinal(cipherText);
        }
        catch (IOException | IllegalArgumentException exception)
        {
            throw new GeneralSecurityException("The secret is not well formed.", exception);
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException
    {
        int length = in.readInt();
        if (length < 0 || length > in.available())
            throw new IOException("A block of the secret is cut short.");

        byte[] block = new byte[length];
        in.readFully(block);
        return block;
    }
}
