package com.belbeno.support;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.net.IAddress;
import com.belbeno.net.ISessionEndpoint;

/**
 * The proxy through which support packages (and other outgoing requests) reach the support
 * server, with the credentials for the proxy, if it asks for them.
 */
public class SupportProxyConfig
{
   private final ISessionEndpoint m_proxyServer;
   private final IAddress m_supportServer;
   private EncryptedCredentials<UserCredentials> m_credentials;

   public SupportProxyConfig(ISessionEndpoint proxyServer, IAddress supportServer)
   {
      m_proxyServer = proxyServer;
      m_supportServer = supportServer;
   }

   public ISessionEndpoint getProxyServer()
   {
      return m_proxyServer;
   }

   public IAddress getSupportServer()
   {
      return m_supportServer;
   }

   /**
    * @return the credentials for the proxy, or null.
    */
   public EncryptedCredentials<UserCredentials> getCredentials()
   {
      return m_credentials;
   }

   public void setProxyCredentials(EncryptedCredentials<UserCredentials> credentials)
   {
      m_credentials = credentials;
   }
}
