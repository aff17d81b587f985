/*
 * Runs a thread that keeps opening an outbound SSL connection to one console address and port,
 * completes the handshake, and hands the socket to a handler. Each time the handler returns or
 * anything fails, the loop starts again. Before each attempt it waits either a short or a long
 * delay, depending on whether the previous attempt succeeded. The delays and the keep-alive flag
 * are read once through PropertyUtils when the class loads. The loop ends only through
 * interruption, which shutdown sends before waiting for the thread to finish.
 */
package com.belbeno.nexpose.comms;

import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;
import com.belbeno.net.IConnectSocket;
import com.belbeno.net.SSLSocket;
import com.belbeno.net.SSLSocketFactory;
import com.belbeno.util.PropertyUtils;

public class ClientConnection extends Thread {

    private static final String KEEP_ALIVE_PROPERTY_NAME =
            "com.belbeno.nexpose.comms.clientConnection.keepAlive";
    private static final boolean KEEP_ALIVE_DEFAULT = true;
    /**
     * Keep-alive flag applied to every connected socket, with true passed as the default.
     */
    private static final boolean KEEP_ALIVE = PropertyUtils.getBoolean(
            KEEP_ALIVE_PROPERTY_NAME,KEEP_ALIVE_DEFAULT, LoggerConstants.DEFAULT_LOGGER_LOGSINK);

    private static final String FAILURE_BACKOFF_TIME_PROPERTY_NAME =
            "com.belbeno.nexpose.comms.clientConnection.failureBackoffTimer";
    private static final int FAILURE_BACKOFF_TIME_MINIMUM = 1000;
    private static final int FAILURE_BACKOFF_TIME_MAXIMUM = 5 * 60000;                             //5 minutes
    private static final int FAILURE_BACKOFF_TIME_DEFAULT = 60000;                                 //1 minute
    /**
     * Wait in milliseconds after a failed attempt; PropertyUtils is given bounds of 1000 to 300000
     * and a default of 60000.
     */
    private static final long FAILURE_BACKOFF_TIME = PropertyUtils.getInteger(
            FAILURE_BACKOFF_TIME_PROPERTY_NAME,FAILURE_BACKOFF_TIME_MINIMUM,
            FAILURE_BACKOFF_TIME_MAXIMUM, FAILURE_BACKOFF_TIME_DEFAULT,
            LoggerConstants.DEFAULT_LOGGER_LOGSINK);

    private static final String SUCCESS_BACKOFF_TIME_PROPERTY_NAME =
            "com.belbeno.nexpose.comms.clientConnection.successBackoffTimer";
    private static final int SUCCESS_BACKOFF_TIME_MINIMUM = 1000;
    private static final int SUCCESS_BACKOFF_TIME_MAXIMUM = 60000;                                 // 1 minute
    private static final int SUCCESS_BACKOFF_TIME_DEFAULT = 1000;                                  // 1 second
    /**
     * Wait in milliseconds after a successful session, with bounds of 1000 to 60000 and a default
     * of 1000. It also applies before the very first attempt.
     */
    private static final long SUCCESS_BACKOFF_TIME = PropertyUtils.getInteger(
            SUCCESS_BACKOFF_TIME_PROPERTY_NAME,SUCCESS_BACKOFF_TIME_MINIMUM,
            SUCCESS_BACKOFF_TIME_MAXIMUM, SUCCESS_BACKOFF_TIME_DEFAULT, LoggerConstants.DEFAULT_LOGGER_LOGSINK);

    private final IClientConnectionHandler m_nscConnectionHandler;
    private final SSLSocketFactory m_socketFactory;
    private final IAddress<?> m_consoleAddress;
    private final int m_consolePort;

    public ClientConnection(final IClientConnectionHandler nscConnectionHandler,
                            final SSLSocketFactory socketFactory,
                            final IAddress<?> consoleAddress,
                            final int consolePort)
    {
        // The thread name includes the console address, so the thread can be told apart when
        // several consoles are connected.
        super("Client-Connection-Thread-" + consoleAddress);
        m_nscConnectionHandler = nscConnectionHandler;
        m_socketFactory = socketFactory;
        m_consoleAddress = consoleAddress;
        m_consolePort = consolePort;
    }

    public void shutdown()
    {
        LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] Shutting down console connection.",
                m_consoleAddress, m_consolePort);
        // The interrupt either wakes the loop from sleep or sets the flag that the failure branch
        // checks. join then blocks until run exits, so calling shutdown from the connection thread
        // itself would wait forever.
        interrupt();
        try {
            join();
        } catch(InterruptedException e) {
            LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] Console connection shutdown " +
                    "interrupted.", m_consoleAddress, m_consolePort);
        }
        LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] Console connection shutdown complete.",
                m_consoleAddress, m_consolePort);
    }

    @Override
    public void run() {
        // Starting at true makes the first attempt wait only the success delay, 1000 ms by
        // default.
        boolean lastAttemptSucceeded = true;
        LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] Starting console connection thread.",
                m_consoleAddress, m_consolePort);
        // Keep reconnecting until the thread is interrupted.
        while( true ) {
            try {
                if (!lastAttemptSucceeded) {
                    // With the defaults, a failed attempt means waiting 60000 ms before retrying,
                    // and a successful one means waiting 1000 ms.
                    sleep(FAILURE_BACKOFF_TIME);                                                   //if the last connection
                } else {                                                                           //attempt failed then
                    sleep(SUCCESS_BACKOFF_TIME);                                                   //wait a configured
                }                                                                                  //amount of time
                LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] Console connection " +
                        "initiated.", m_consoleAddress, m_consolePort);
                final IConnectSocket socket =
                        m_socketFactory.setup(m_consoleAddress, m_consolePort);
                try {
                    LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] Console connection "
                            + "established with local port {}.", m_consoleAddress,
                            m_consolePort, socket.getLocalPort());
                    ((SSLSocket)socket).setKeepAlive(KEEP_ALIVE);
                    ((SSLSocket)socket).startHandshake();
                    LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] SSL handshake complete.",
                            m_consoleAddress, m_consolePort);
                    // handleConnection runs for the whole session. When it returns normally, the
                    // attempt counts as a success and the short delay follows.
                    m_nscConnectionHandler.handleConnection(socket);
                } catch(Throwable t) {
                    // The socket is closed on any failure after setup, and the error is rethrown
                    // so the outer handler can decide whether to retry or stop.
                    try {
                        socket.close();
                    } catch(Throwable ignored) {
                    }
                    throw t;
                }
                lastAttemptSucceeded = true;
            }  catch(InterruptedException e) {
                LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] Stopping console connection "
                        + "thread.", m_consoleAddress, m_consolePort);
                break;
            } catch(Throwable t) {
                // Any other failure is treated as a stop if the interrupt flag is set. Otherwise
                // it is logged and marked as failed, so the next wait uses the longer delay.
                if (!isInterrupted()) {
                    LoggerConstants.DEFAULT_LOGGER.warn("[{}:{}] Failure while "
                            + "communicating with the console.", m_consoleAddress,
                            m_consolePort, t);
                    lastAttemptSucceeded = false;
                } else {
                    LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] Stopping console "
                            + "connection thread.", m_consoleAddress, m_consolePort);
                    break;
                }
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info("[{}:{}] Console connection thread stopped.",
                m_consoleAddress, m_consolePort);
    }
}
