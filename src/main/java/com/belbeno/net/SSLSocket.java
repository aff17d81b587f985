package com.belbeno.net;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * A connected TLS socket.
 */
public class SSLSocket extends TCPSocket {

    private volatile boolean m_handshakeComplete;

    public SSLSocket(javax.net.ssl.SSLSocket socket) {
        super(socket);
        socket.addHandshakeCompletedListener(event -> m_handshakeComplete = true);
    }

    private javax.net.ssl.SSLSocket ssl() {
        return (javax.net.ssl.SSLSocket) m_socket;
    }

    public void startHandshake() throws IOException {
        ssl().startHandshake();
        m_handshakeComplete = true;
    }

    public boolean isHandshakeComplete() {
        return m_handshakeComplete;
    }

    /**
     * @return the TLS protocol of the session, such as TLSv1.2
     */
    public String getProtocol() {
        return ssl().getSession().getProtocol();
    }

    public String getCipherSuite() {
        return ssl().getSession().getCipherSuite();
    }

    /**
     * @return the first certificate of the remote end's chain, or null if it presented none
     */
    @Override
    public X509Certificate getRemoteCertificate() {
        SSLSession session = ssl().getSession();
        try {
            Certificate[] chain = session.getPeerCertificates();
            return chain.length > 0 && chain[0] instanceof X509Certificate ? (X509Certificate) chain[0] : null;
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    @Override
    public Object cloneSocket() {
        return new SSLSocket(ssl());
    }
}
