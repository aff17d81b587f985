package com.belbeno.service.sonar.common;

import com.belbeno.service.api.ICredential;
import com.belbeno.service.api.IEncryptor;

/**
 * How to reach the Sonar data: the account (e-mail address and API key) and the proxy, with its
 * credential, if any. The API key is kept encrypted.
 */
public class SonarConfiguration
{
   private final String m_email;
   private final byte[] m_encryptedApiKey;
   private final String m_proxyHost;
   private final int m_proxyPort;
   private final ICredential m_proxyCredential;
   private final IEncryptor m_encryptor;

   public SonarConfiguration(String email, String apiKey, String proxyHost, int proxyPort, ICredential proxyCredential, IEncryptor encryptor)
   {
      m_email = email;
      m_encryptor = encryptor;
      m_encryptedApiKey = apiKey == null ? null : encryptor.encrypt(apiKey);
      m_proxyHost = proxyHost;
      m_proxyPort = proxyPort;
      m_proxyCredential = proxyCredential;
   }

   public String getEmail()
   {
      return m_email;
   }

   public String getApiKey()
   {
      return m_encryptedApiKey == null ? null : m_encryptor.decrypt(m_encryptedApiKey);
   }

   /**
    * @return the proxy's host, or null for none.
    */
   public String getProxyHost()
   {
      return m_proxyHost;
   }

   public int getProxyPort()
   {
      return m_proxyPort;
   }

   public ICredential getProxyCredential()
   {
      return m_proxyCredential;
   }
}
