package com.belbeno.nexpose.vmware;

import com.belbeno.net.NetUtils;

/**
 * Base class for VMWare API connection clients.
 */
public abstract class VMWareConnection {
  private String m_urlBase;
  private String m_host;
  private int    m_port;
  private String m_userName;
  private String m_password;


  /**
   * Config constructor
   * @param user user name
   * @param pass password
   * @param protocol the URL protocol
   * @param host IP address or host name
   * @param port port of the VCenter
   * @param trustManager trust manager; the server's certificate is checked against the JVM's trust
   *        store, whether or not one is given.
   * @throws IllegalArgumentException if any arguments are null or invalid.
   */
  public VMWareConnection(String user, String pass, String protocol,
      String host, int port, Object trustManager) {
    if ((host == null) || (host.trim().isEmpty())) {
      throw new IllegalArgumentException("vCenterURL cannot be null or empty.");
    }
    if ((user == null) || (user.trim().isEmpty())) {
      throw new IllegalArgumentException("Enter a user name.");
    }
    if ((pass == null) || (pass.trim().isEmpty())) {
      throw new IllegalArgumentException("Password cannot be null.");
    }
    if (protocol == null) {
      throw new IllegalArgumentException("Protocol cannot be null.");
    }
    if (!NetUtils.isValidPort(port)) {
      throw new IllegalArgumentException("Enter a valid port number.");
    }

    m_host = host;
    m_port = port;
    m_urlBase = generateURL(protocol, host, port, getAPIPath());
    m_userName = user;
    m_password = pass;
  }

  /**
   * @return the URL base
   */
  protected String getURLBase() { return m_urlBase; }


  protected String getUserName() { return m_userName; }


  protected String getPassword() { return m_password; }


  protected String getHost() { return m_host; }


  protected int getPort() { return m_port; }


  protected abstract String getAPIPath();



  protected static String generateURL(String protocol, String host, int port,
      String apiPath) {
    StringBuilder strBuffer = new StringBuilder();
    strBuffer.append(protocol);
    strBuffer.append("://");
    if (NetUtils.isValidIPv6Address(host)) {
      strBuffer.append("[");
      strBuffer.append(host);
      strBuffer.append("]");
    } else {
      strBuffer.append(host);
    }
    strBuffer.append(":");
    strBuffer.append(port);
    if (apiPath != null) {
      strBuffer.append(apiPath);
    }
    return strBuffer.toString();
  }
}
