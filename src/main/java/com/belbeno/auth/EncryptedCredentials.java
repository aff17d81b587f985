package com.belbeno.auth;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.FIPSMode;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Credentials held only in encrypted form, as a security blob. They are encrypted either with a
 * secret encryptor, or for one or more certificates: then a random AES key encrypts them and the
 * public key of each certificate encrypts that key, so that any of the certificates, with its
 * private key, decrypts them. They stand in for their credentials, such as in a scan credential's
 * services, until they are decrypted.
 *
 * @param <T> the type of the credentials.
 */
public class EncryptedCredentials<T extends ICredentials> implements ICredentials
{
   private static final String SECRET_PREFIX = "S:";
   private static final String CERTIFICATE_PREFIX = "C:";
   private static final String SEPARATOR = ".";

   private final String m_securityBlob;

   /**
    * @param securityBlob a blob such as {@link #toSecurityBlob()} returns.
    */
   public EncryptedCredentials(String securityBlob)
   {
      if (securityBlob == null)
         throw new IllegalArgumentException("The security blob cannot be null.");
      m_securityBlob = securityBlob;
   }

   public EncryptedCredentials(T credentials, SecretEncryptor encryptor) throws GeneralSecurityException
   {
      byte[] plain = serialize(credentials);
      try
      {
         m_securityBlob = SECRET_PREFIX + encryptor.protect(plain);
      }
      catch (GeneralSecurityException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new GeneralSecurityException("Could not encrypt the credentials.", e);
      }
   }

   public EncryptedCredentials(T credentials, Certificate certificate, Mode mode) throws GeneralSecurityException
   {
      this(credentials, new Certificate[] { certificate }, mode);
   }

   public EncryptedCredentials(T credentials, Certificate[] certificates, Mode mode) throws GeneralSecurityException
   {
      if (certificates == null || certificates.length == 0)
         throw new IllegalArgumentException("No certificates specified");
      SecureRandom random = CryptoModes.createSecureRandom(mode);
      KeyGenerator keyGenerator = CryptoModes.getKeyGenerator("AES", mode);
      keyGenerator.init(128, random);
      SecretKey key = keyGenerator.generateKey();
      byte[] iv = new byte[16];
      random.nextBytes(iv);
      Cipher cipher = CryptoModes.getCipher("AES/CBC/PKCS5Padding", mode);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv), random);
      Base64.Encoder base64 = Base64.getUrlEncoder();
      StringBuilder blob = new StringBuilder(CERTIFICATE_PREFIX).append(base64.encodeToString(iv)).append(SEPARATOR)
         .append(base64.encodeToString(cipher.doFinal(serialize(credentials))));
      for (Certificate certificate : certificates)
      {
         if (certificate == null)
            throw new IllegalArgumentException("Null certificate specified");
         Cipher keyCipher = CryptoModes.getCipher("RSA/ECB/PKCS1Padding", mode);
         keyCipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey(), random);
         blob.append(SEPARATOR).append(base64.encodeToString(getCertificateID(certificate)))
            .append(SEPARATOR).append(base64.encodeToString(keyCipher.doFinal(key.getEncoded())));
      }
      m_securityBlob = blob.toString();
   }

   /**
    * Copies other encrypted credentials.
    */
   protected EncryptedCredentials(EncryptedCredentials<?> other)
   {
      this(other.m_securityBlob);
   }

   /**
    * @return null: the kind of the credentials is known only once they are decrypted.
    */
   @Override
   public CredentialsTypeEnum getCredentialsType()
   {
      return null;
   }

   public String toSecurityBlob()
   {
      return m_securityBlob;
   }

   /**
    * Decrypts credentials that were encrypted with a secret encryptor.
    */
   public T decrypt(SecretDecryptor decryptor) throws GeneralSecurityException
   {
      if (!m_securityBlob.startsWith(SECRET_PREFIX))
         throw new GeneralSecurityException("The credentials were not encrypted with a secret.");
      byte[] plain;
      try
      {
         plain = decryptor.unprotect(m_securityBlob.substring(SECRET_PREFIX.length()));
      }
      catch (GeneralSecurityException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new GeneralSecurityException("Could not decrypt the credentials.", e);
      }
      return deserialize(plain);
   }

   public T decrypt(Certificate certificate, PrivateKey privateKey) throws GeneralSecurityException
   {
      return decrypt(certificate, privateKey, FIPSMode.getCryptoMode());
   }

   /**
    * Decrypts credentials that were encrypted for the certificate, with its private key.
    */
   public T decrypt(Certificate certificate, PrivateKey privateKey, Mode mode) throws GeneralSecurityException
   {
      if (!m_securityBlob.startsWith(CERTIFICATE_PREFIX))
         throw new GeneralSecurityException("The credentials were not encrypted for a certificate.");
      String[] parts = m_securityBlob.substring(CERTIFICATE_PREFIX.length()).split("\\" + SEPARATOR);
      Base64.Decoder base64 = Base64.getUrlDecoder();
      byte[] certificateID = getCertificateID(certificate);
      for (int index = 2; index + 1 < parts.length; index += 2)
      {
         if (!MessageDigest.isEqual(certificateID, base64.decode(parts[index])))
            continue;
         Cipher keyCipher = CryptoModes.getCipher("RSA/ECB/PKCS1Padding", mode);
         keyCipher.init(Cipher.DECRYPT_MODE, privateKey);
         SecretKey key = new SecretKeySpec(keyCipher.doFinal(base64.decode(parts[index + 1])), "AES");
         Cipher cipher = CryptoModes.getCipher("AES/CBC/PKCS5Padding", mode);
         cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(base64.decode(parts[0])));
         return deserialize(cipher.doFinal(base64.decode(parts[1])));
      }
      throw new GeneralSecurityException("Not encrypted with specified certificate");
   }

   private static byte[] getCertificateID(Certificate certificate) throws GeneralSecurityException
   {
      return MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
   }

   private static byte[] serialize(ICredentials credentials) throws GeneralSecurityException
   {
      if (credentials == null)
         throw new IllegalArgumentException("The credentials cannot be null.");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         out.writeObject(credentials);
      }
      catch (IOException e)
      {
         throw new GeneralSecurityException("Could not serialize the credentials.", e);
      }
      return bytes.toByteArray();
   }

   @SuppressWarnings("unchecked")
   private T deserialize(byte[] plain) throws GeneralSecurityException
   {
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain)))
      {
         return (T) in.readObject();
      }
      catch (IOException | ClassNotFoundException | ClassCastException e)
      {
         throw new GeneralSecurityException("Could not read the decrypted credentials.", e);
      }
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof EncryptedCredentials && m_securityBlob.equals(((EncryptedCredentials<?>) obj).m_securityBlob);
   }

   @Override
   public int hashCode()
   {
      return m_securityBlob.hashCode();
   }
}
