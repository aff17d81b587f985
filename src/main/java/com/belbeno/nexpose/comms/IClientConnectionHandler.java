package com.belbeno.nexpose.comms;

import com.belbeno.net.IConnectSocket;

/**
 * The handler interface for lower level code which gets a client connection.
 */
public interface IClientConnectionHandler {
    /**
     * Called with each accepted engine connection. ClientConnectionProvider queues it for a
     * waiting caller or closes it.
     */
    void handleConnection(IConnectSocket conn) throws InterruptedException;
}// interface IClientConnectionHandler
