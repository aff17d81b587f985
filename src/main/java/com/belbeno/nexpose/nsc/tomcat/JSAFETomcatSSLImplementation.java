/*
 * Plugs a custom server socket factory into Tomcat's JSSE-based SSL support, reporting its own
 * implementation name and handing the same factory back to every endpoint that asks.
 */
package com.belbeno.nexpose.nsc.tomcat;

import org.apache.tomcat.util.net.AbstractEndpoint;
import org.apache.tomcat.util.net.ServerSocketFactory;
import org.apache.tomcat.util.net.jsse.JSSEImplementation;

/**
 * Tomcat SSL implementation which returns a shared
 * {@link com.belbeno.nexpose.nsc.tomcat.JSAFETomcatServerSocketFactory} when
 * {@link #getServerSocketFactory(AbstractEndpoint)} is invoked.
 */
public class JSAFETomcatSSLImplementation extends JSSEImplementation
{
  /**
   * Built once per implementation instance, not once per endpoint.
   */
  private final ServerSocketFactory m_serverSocketFactory = new JSAFETomcatServerSocketFactory();

  public String getImplementationName()
  {
    return "RsaJsse";
  }

  @Override
  public ServerSocketFactory getServerSocketFactory(final AbstractEndpoint<?> endpoint)
  {
    // The endpoint argument is not consulted.
    return m_serverSocketFactory;
  }
}
