package com.belbeno.net;

import java.io.IOException;

/**
 * A socket that accepts connections.
 */
public interface IServerSocket {

    /**
     * Waits for the next connection.
     */
    IConnectSocket acceptConnection() throws IOException;

    void close() throws IOException;
}
