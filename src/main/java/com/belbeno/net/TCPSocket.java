package com.belbeno.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;

/**
 * A connected TCP socket.
 */
public class TCPSocket implements IConnectSocket {

    protected final Socket m_socket;

    public TCPSocket(Socket socket) {
        if (socket == null) {
            throw new IllegalArgumentException("The socket cannot be null.");
        }
        m_socket = socket;
    }

    @Override
    public IAddress<?> getAddress() {
        return new IPAddress(m_socket.getInetAddress());
    }

    @Override
    public int getPort() {
        return m_socket.getPort();
    }

    @Override
    public IAddress<?> getLocalAddress() {
        return new IPAddress(m_socket.getLocalAddress());
    }

    @Override
    public int getLocalPort() {
        return m_socket.getLocalPort();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return m_socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return m_socket.getOutputStream();
    }

    /**
     * @return null: a plain TCP connection presents no certificate
     */
    @Override
    public X509Certificate getRemoteCertificate() {
        return null;
    }

    @Override
    public void setReadTimeout(int timeout) throws IOException {
        m_socket.setSoTimeout(timeout);
    }

    public void setKeepAlive(boolean keepAlive) throws IOException {
        m_socket.setKeepAlive(keepAlive);
    }

    @Override
    public boolean isOpen() {
        return m_socket.isConnected() && !m_socket.isClosed();
    }

    @Override
    public Object cloneSocket() {
        return new TCPSocket(m_socket);
    }

    @Override
    public void close() throws IOException {
        m_socket.close();
    }

    @Override
    public String toString() {
        return getAddress() + ":" + getPort();
    }
}
