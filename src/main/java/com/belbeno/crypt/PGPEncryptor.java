package com.belbeno.crypt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

import com.belbeno.io.IOTools;

/**
 * Encrypts files with OpenPGP for the holders of given public keys (AES-256 with an integrity
 * packet, the data compressed with ZIP).
 */
public class PGPEncryptor
{
    private final List<PGPPublicKey> m_keys = new ArrayList<>();
    private boolean m_asciiArmorEnabled = true;

    /**
     * Encrypts for the key of the ID in the public key ring file.
     */
    public PGPEncryptor(File keyRing, long keyID) throws IOException, PGPException
    {
        addKey(keyRing, keyID);
    }

    /**
     * Also encrypts for the key of the ID in the public key ring file.
     *
     * @throws PGPException When the file is missing or holds no such key.
     */
    public void addKey(File keyRing, long keyID) throws IOException, PGPException
    {
        if (!keyRing.isFile())
            throw new PGPException("The key ring " + keyRing + " does not exist.");

        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(keyRing)))
        {
            PGPPublicKey key = new PGPPublicKeyRingCollection(in, new JcaKeyFingerprintCalculator()).getPublicKey(keyID);
            if (key == null)
                throw new PGPException("The key ring " + keyRing + " has no key " + Long.toHexString(keyID) + ".");
            m_keys.add(key);
        }
    }

    /**
     * Writes the encrypted file as ASCII text (when enabled) or as binary.
     */
    public void setAsciiArmorEnabled(boolean asciiArmorEnabled)
    {
        m_asciiArmorEnabled = asciiArmorEnabled;
    }

    /**
     * Writes the file encrypted into the destination (replacing it).
     */
    public void encryptFile(File source, File destination) throws IOException, PGPException
    {
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
            new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
                .setSecureRandom(new SecureRandom()));
        for (PGPPublicKey key : m_keys)
            generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key));

        OutputStream file = new BufferedOutputStream(new FileOutputStream(destination));
        OutputStream out = m_asciiArmorEnabled ? new ArmoredOutputStream(file) : file;
        try
        {
            OutputStream encrypted = generator.open(out, new byte[1 << 16]);
            PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
            OutputStream literal = new PGPLiteralDataGenerator().open(compressor.open(encrypted), PGPLiteralData.BINARY,
                source.getName(), new Date(source.lastModified()), new byte[1 << 16]);
            try (InputStream in = new FileInputStream(source))
            {
                IOTools.pipeStream(in, literal);
            }
            literal.close();
            compressor.close();
            encrypted.close();
        }
        finally
        {
            out.close();
            if (out != file)
                file.close();
        }
    }
}
