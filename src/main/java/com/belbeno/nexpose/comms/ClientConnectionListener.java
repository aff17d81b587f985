/*
 * Listens on a given port on every IPv4 interface for SSL connections and starts one new thread
 * for each accepted socket, which runs the shared handler. The server socket is opened in the
 * constructor, so a bind failure surfaces as an IOException before the thread exists. Shutdown
 * interrupts the thread, closes the server socket so the accept loop can end, and then waits for
 * the thread to finish.
 */
package com.belbeno.nexpose.comms;

import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;
import com.belbeno.net.IConnectSocket;
import com.belbeno.net.IPAddress;
import com.belbeno.net.IServerSocket;
import com.belbeno.net.SSLServerSocketFactory;

import java.io.IOException;

public class ClientConnectionListener extends Thread {

    public static final int DEFAULT_CLIENT_CONNECTION_LISTENER_PORT = 40815;

    private final IServerSocket m_serverSocket;
    private final IClientConnectionHandler m_clientConnectionHandler;

    public ClientConnectionListener(final SSLServerSocketFactory serverSocketFactory,
                                    final int consoleClientPort,
                                    final IClientConnectionHandler clientConnectionHandler)
            throws IOException
    {
        m_serverSocket = serverSocketFactory.createServerSocket((IAddress) new IPAddress("0.0.0.0"),
                consoleClientPort);
        m_clientConnectionHandler = clientConnectionHandler;
    }

    public void shutdown()
    {
        LoggerConstants.DEFAULT_LOGGER.info("Shutting down the scan engine connection " +
                "listener.");
        interrupt();
        try
        {
            // The socket is closed before join so that a thread blocked in accept is released;
            // otherwise join could keep waiting.
            m_serverSocket.close();
        }
        catch (IOException e)
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Error closing scan engine connection " +
                    "listener server socket.", e);
        }
        try {
            join();
        } catch (InterruptedException e)
        {
            LoggerConstants.DEFAULT_LOGGER.info("Scan engine connection listener " +
                    "shutdown interrupted.");
        }
        LoggerConstants.DEFAULT_LOGGER.info("Scan engine connection listener shutdown " +
                "complete.");
    }

    @Override
    public void run() {
        LoggerConstants.DEFAULT_LOGGER.info("Starting scan engine connection listener " +
                "thread.");
        try {
            while( true ) {
                final IConnectSocket clientSocket = m_serverSocket.acceptConnection();
                // Each connection gets its own thread, so a slow handler does not hold up
                // accepting. A handler error is logged in that thread and does not stop the
                // listener.
                Thread clientConnectionThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            m_clientConnectionHandler.handleConnection(clientSocket);
                        } catch (Throwable t) {
                            LoggerConstants.DEFAULT_LOGGER.error("Error in scan engine " +
                                    "client thread.", t);
                        }
                    }
                };
                clientConnectionThread.start();
            }
        } catch (Throwable t) {
            // An accept failure after shutdown is logged as a normal stop. Any other failure is
            // logged as an error and also ends the listener, with no retry.
            if (isInterrupted()) {
                LoggerConstants.DEFAULT_LOGGER.info("Stopping scan engine connection " +
                        "listener thread.");
            } else {
                LoggerConstants.DEFAULT_LOGGER.error("Error in scan engine connection " +
                        "listener thread.", t);
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info("Scan engine connection listener thread " +
                "stopped.");
    }
}
