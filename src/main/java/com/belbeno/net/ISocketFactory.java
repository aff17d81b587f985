package com.belbeno.net;

import java.io.IOException;

/**
 * Connects sockets.
 */
public interface ISocketFactory {

    /**
     * Connects to the port of the address.
     */
    IConnectSocket setup(IAddress<?> address, int port) throws IOException;

    /**
     * Connects to the port of the address, giving up after the timeout in milliseconds.
     */
    IConnectSocket setup(IAddress<?> address, int port, int timeout) throws IOException;
}
