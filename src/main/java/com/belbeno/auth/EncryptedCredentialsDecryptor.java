package com.belbeno.auth;

import com.belbeno.credential.FIPSMode;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Decrypts credentials that were encrypted for a certificate, with its private key.
 */
public class EncryptedCredentialsDecryptor
{
   private final Certificate m_certificate;
   private final PrivateKey m_privateKey;

   public EncryptedCredentialsDecryptor(Certificate certificate, PrivateKey privateKey)
   {
      m_certificate = certificate;
      m_privateKey = privateKey;
   }

   /**
    * @return the certificate to encrypt credentials for, so that this decrypts them.
    */
   public Certificate getCertificate()
   {
      return m_certificate;
   }

   public <T extends ICredentials> T decrypt(EncryptedCredentials<T> credentials) throws GeneralSecurityException
   {
      return credentials.decrypt(m_certificate, m_privateKey, FIPSMode.getCryptoMode());
   }
}
