package com.belbeno.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Makes plain sockets that give up connecting, and reading, after a timeout, so that a directory
 * server that does not answer does not hold its client for ever. JNDI's LDAP provider takes it by
 * its class name ("java.naming.ldap.factory.socket") and calls {@link #getDefault()}.
 */
public class TimeoutSocketFactory extends SocketFactory {

    private static final int TIMEOUT = 60000;

    public static SocketFactory getDefault() {
        return new TimeoutSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = new Socket();
        socket.setSoTimeout(TIMEOUT);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
    }

    private Socket connect(InetSocketAddress remote, InetSocketAddress local) throws IOException {
        Socket socket = createSocket();
        if (local != null) {
            socket.bind(local);
        }
        socket.connect(remote, TIMEOUT);
        return socket;
    }
}
