package com.belbeno.auth;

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
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

/**
 * Credentials held only in encrypted form, as a security blob. They are encrypted with a secret
 * encryptor for one or more certificates, so that any of the certificates, with its private key,
 * decrypts them. They stand in for their credentials, such as in a scan credential's
 * services, until they are decrypted.
 *
 * @param <T> the type of the credentials.
 */
public class EncryptedCredentials<T extends ICredentials> implements ICredentials
{
   private static final String SECRET_PREFIX = "S:";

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
      this(credentials, new SecretEncryptor(certificates, mode));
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
      return decrypt(new SecretDecryptor((X509Certificate) certificate, (RSAPrivateKey) privateKey));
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
