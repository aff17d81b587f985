package com.belbeno.nexpose.nsc.tomcat;

import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.catalina.connector.Connector;

/**
 * The SSL settings of the console's web server: the web SSL context's protocols and cipher
 * suites, served through {@link JSAFETomcatSSLImplementation}.
 */
public class TomcatSSLServerInfo
{
    private final SSLContext m_sslContext;

    public TomcatSSLServerInfo(SSLContext sslContext)
    {
        m_sslContext = Objects.requireNonNull(sslContext, "The SSL context cannot be null.");
    }

    /**
     * Makes the connector an HTTPS connector with the SSL context's settings.
     *
     * @param connector the connector to configure.
     */
    public void configureConnector(Connector connector)
    {
        SSLParameters parameters = m_sslContext.getDefaultSSLParameters();
        connector.setScheme("https");
        connector.setSecure(true);
        connector.setProperty("SSLEnabled", "true");
        connector.setProperty("sslImplementationName", JSAFETomcatSSLImplementation.class.getName());
        connector.setProperty("sslEnabledProtocols", String.join(",", parameters.getProtocols()));
        connector.setProperty("ciphers", String.join(",", parameters.getCipherSuites()));
    }
}
