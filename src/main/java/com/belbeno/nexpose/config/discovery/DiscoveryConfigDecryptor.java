package com.belbeno.nexpose.config.discovery;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.credential.FIPSMode;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * This is a class that has access to the decryption information for a given secret.
 */
public class DiscoveryConfigDecryptor
{
  /**
   * Both values are kept as given, and neither is checked for null here. Every decrypt call uses
   * the two together.
   */
  private X509Certificate m_cert;
  private PrivateKey m_pKey;

  public DiscoveryConfigDecryptor(X509Certificate cert, PrivateKey pKey)
  {
    m_cert = cert;
    m_pKey = pKey;
  }

  /**
   * This method will decrypt the given credential and return back an ICredential.
   *
   * @param ec input encrypted credential
   * @return the decrypted version of the ec input
   * @throws GeneralSecurityException if decryption fails
   */
  public ICredentials decrypt(EncryptedCredentials<? extends ICredentials> ec) throws GeneralSecurityException
  {
    // The crypto mode is read on each call, so a change of FIPS mode applies to later decryptions
    // without creating a new decryptor.
    return ec.decrypt(m_cert, m_pKey, FIPSMode.getCryptoMode());
  }

  /**
   * Returns the certificate that can be used for encrypting credentials.
   *
   * @return the certificate that can be used for encrypting credentials
   */
  public Certificate getCertificate()
  {
    return m_cert;
  }
}
