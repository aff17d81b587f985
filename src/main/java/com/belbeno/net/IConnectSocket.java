package com.belbeno.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

/**
 * A connected socket.
 */
public interface IConnectSocket {

    /**
     * @return the address of the remote end
     */
    IAddress<?> getAddress();

    /**
     * @return the port of the remote end
     */
    int getPort();

    IAddress<?> getLocalAddress();

    int getLocalPort();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * @return the certificate that the remote end presented, or null if it presented none
     */
    X509Certificate getRemoteCertificate();

    void setReadTimeout(int timeout) throws IOException;

    boolean isOpen();

    /**
     * @return a socket of the same connection, for use by another owner
     */
    Object cloneSocket();

    void close() throws IOException;
}
