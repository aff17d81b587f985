package com.belbeno.crypt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import com.belbeno.credential.CryptoModes;

/**
 * Protects secrets so that only the holders of the private keys of given certificates can read
 * them. Each secret is encrypted with a new AES key (GCM), and that key with the RSA public key of
 * each certificate (OAEP). The result is Base64 text of: a format byte, the count of keys, then for
 * each the SHA-256 digest of its certificate and the wrapped key, then the IV and the cipher text.
 */
public class SecretEncryptor
{
    static final int FORMAT = 1;
    static final String KEY_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    static final String DATA_TRANSFORMATION = "AES/GCM/NoPadding";
    static final int TAG_BITS = 128;
    static final int IV_BYTES = 12;

    private final Certificate[] m_certificates;
    private final CryptoModes.Mode m_mode;

    /**
     * Protects for the given certificates in the standard crypto mode.
     */
    public SecretEncryptor(Certificate[] certificates)
    {
        this(certificates, CryptoModes.Mode.STANDARD);
    }

    public SecretEncryptor(Certificate[] certificates, CryptoModes.Mode mode)
    {
        m_certificates = certificates.clone();
        m_mode = mode;
    }

    /**
     * Protects the text, as UTF-16LE.
     */
    public String protect(String secret) throws UnsupportedEncodingException, GeneralSecurityException
    {
        return protect(secret.getBytes("UTF-16LE"));
    }

    /**
     * Protects the bytes.
     */
    public String protect(byte[] secret) throws GeneralSecurityException
    {
        KeyGenerator generator = CryptoModes.getKeyGenerator("AES", m_mode);
        SecureRandom random = CryptoModes.createSecureRandom(m_mode);
        generator.init(256, random);
        SecretKey key = generator.generateKey();

        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        Cipher data = CryptoModes.getCipher(DATA_TRANSFORMATION, m_mode);
        data.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] cipherText = data.doFinal(secret);

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(FORMAT);
            out.writeShort(m_certificates.length);
            for (Certificate certificate : m_certificates)
            {
                Cipher wrap = CryptoModes.getCipher(KEY_TRANSFORMATION, m_mode);
                wrap.init(Cipher.WRAP_MODE, certificate.getPublicKey(), random);
                writeBlock(out, fingerprint(certificate));
                writeBlock(out, wrap.wrap(key));
            }
            writeBlock(out, iv);
            writeBlock(out, cipherText);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        catch (IOException exception)
        {
            throw new GeneralSecurityException(exception);
        }
    }

    /**
     * Returns the SHA-256 digest of the certificate's encoded form.
     */
    static byte[] fingerprint(Certificate certificate) throws GeneralSecurityException
    {
        return MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
    }

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException
    {
        out.writeInt(block.length);
        out.write(block);
    }
}
