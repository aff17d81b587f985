package com.belbeno.nexpose.nsc.tomcat;

import java.io.File;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.catalina.connector.Connector;

/**
 * The SSL settings of the console's web server: the web SSL context's protocols and cipher
 * suites, served through {@link JSAFETomcatSSLImplementation}. The NIO connector reads its key
 * from the key store file, when one is given.
 */
public class TomcatSSLServerInfo
{
    private final SSLContext m_sslContext;
    private final File m_keystoreFile;
    private final String m_keystorePassword;
    private final String m_keyAlias;

    public TomcatSSLServerInfo(SSLContext sslContext)
    {
        this(sslContext, null, null, null);
    }

    /**
     * @param keystoreFile the key store that holds the web server's key, or null.
     * @param keystorePassword the password of the key store and of the key.
     * @param keyAlias the alias of the web server's key in the key store.
     */
    public TomcatSSLServerInfo(SSLContext sslContext, File keystoreFile, String keystorePassword, String keyAlias)
    {
        m_sslContext = Objects.requireNonNull(sslContext, "The SSL context cannot be null.");
        m_keystoreFile = keystoreFile;
        m_keystorePassword = keystorePassword;
        m_keyAlias = keyAlias;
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
        if (m_keystoreFile != null)
        {
            connector.setProperty("keystoreFile", m_keystoreFile.getAbsolutePath());
            connector.setProperty("keystorePass", m_keystorePassword);
            connector.setProperty("keyAlias", m_keyAlias);
        }
    }
}
