package com.belbeno.updater;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.net.IAddress;
import com.belbeno.net.ISessionEndpoint;

/**
 * Fetches updates from the update server through an HTTP proxy, with the credentials for the
 * proxy, if it asks for them.
 */
public class HttpProxyUpdateTransportConfig implements IUpdateTransportConfig
{
   private final ISessionEndpoint m_proxyServer;
   private final IAddress m_updateServer;
   private int m_responseTimeout;
   private EncryptedCredentials<UserCredentials> m_credentials;

   public HttpProxyUpdateTransportConfig(ISessionEndpoint proxyServer, IAddress updateServer)
   {
      m_proxyServer = proxyServer;
      m_updateServer = updateServer;
   }

   public ISessionEndpoint getProxyServer()
   {
      return m_proxyServer;
   }

   public IAddress getUpdateServer()
   {
      return m_updateServer;
   }

   /**
    * @return how long to wait for a response, in seconds; 0 for the default.
    */
   public int getResponseTimeout()
   {
      return m_responseTimeout;
   }

   public void setResponseTimeout(int responseTimeout)
   {
      m_responseTimeout = responseTimeout;
   }

   public EncryptedCredentials<UserCredentials> getCredentials()
   {
      return m_credentials;
   }

   public void setCredentials(EncryptedCredentials<UserCredentials> credentials)
   {
      m_credentials = credentials;
   }
}
