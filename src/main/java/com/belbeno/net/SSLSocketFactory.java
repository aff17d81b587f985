package com.belbeno.net;

import com.belbeno.credential.CryptoModes;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

/**
 * Connects TLS sockets with an SSL context, the protocols and cipher suites that it is given,
 * and a connect and read timeout.
 */
public class SSLSocketFactory implements ISocketFactory {

    private final SSLContext m_context;
    private final CryptoModes.Mode m_mode;
    private String[] m_enabledProtocols;
    private String[] m_enabledCipherSuites;
    private int m_connectTimeout;
    private int m_readTimeout;

    public SSLSocketFactory(SSLContext context, CryptoModes.Mode mode) {
        if (context == null) {
            throw new IllegalArgumentException("The SSL context cannot be null.");
        }
        m_context = context;
        m_mode = mode;
    }

    public CryptoModes.Mode getMode() {
        return m_mode;
    }

    public void setEnabledProtocols(String[] protocols) {
        m_enabledProtocols = protocols;
    }

    public void setEnabledCipherSuites(String[] cipherSuites) {
        m_enabledCipherSuites = cipherSuites;
    }

    /**
     * @param timeout in milliseconds, 0 for none
     */
    public void setConnectTimeout(int timeout) {
        m_connectTimeout = timeout;
    }

    /**
     * @param timeout in milliseconds, 0 for none
     */
    public void setReadTimeout(int timeout) {
        m_readTimeout = timeout;
    }

    @Override
    public IConnectSocket setup(IAddress<?> address, int port) throws IOException {
        return setup(address, port, m_connectTimeout);
    }

    @Override
    public IConnectSocket setup(IAddress<?> address, int port, int timeout) throws IOException {
        if (address.inetAddress() == null) {
            throw new UnknownHostException(address.toString());
        }
        javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) m_context.getSocketFactory().createSocket();
        if (m_enabledProtocols != null) {
            socket.setEnabledProtocols(m_enabledProtocols);
        }
        if (m_enabledCipherSuites != null) {
            socket.setEnabledCipherSuites(m_enabledCipherSuites);
        }
        try {
            socket.connect(new InetSocketAddress(address.inetAddress(), port), timeout);
            socket.setSoTimeout(m_readTimeout);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return new SSLSocket(socket);
    }
}
