package com.belbeno.net;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Opens TLS server sockets with an SSL context.
 */
public class SSLServerSocketFactory {

    /** The protocols that a FIPS-compliant server enables. */
    public static final String[] FIPS_ENABLED_PROTOCOLS = {"TLSv1.2"};

    private final SSLContext m_context;
    private String[] m_enabledProtocols;
    private String[] m_enabledCipherSuites;
    private boolean m_needClientAuth;

    public SSLServerSocketFactory(SSLContext context) {
        if (context == null) {
            throw new IllegalArgumentException("The SSL context cannot be null.");
        }
        m_context = context;
    }

    public void setEnabledProtocols(String[] protocols) {
        m_enabledProtocols = protocols;
    }

    public void setEnabledCipherSuites(String[] cipherSuites) {
        m_enabledCipherSuites = cipherSuites;
    }

    public void setNeedClientAuth(boolean needClientAuth) {
        m_needClientAuth = needClientAuth;
    }

    /**
     * Opens a server socket on the port of the local address.
     */
    public IServerSocket createServerSocket(IAddress<?> address, int port) throws IOException {
        SSLServerSocket socket = (SSLServerSocket) m_context.getServerSocketFactory().createServerSocket();
        if (m_enabledProtocols != null) {
            socket.setEnabledProtocols(m_enabledProtocols);
        }
        if (m_enabledCipherSuites != null) {
            socket.setEnabledCipherSuites(m_enabledCipherSuites);
        }
        socket.setNeedClientAuth(m_needClientAuth);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address.inetAddress(), port));
        return new IServerSocket() {
            @Override
            public IConnectSocket acceptConnection() throws IOException {
                return new SSLSocket((javax.net.ssl.SSLSocket) socket.accept());
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }
        };
    }
}
