package com.belbeno.net;

import com.belbeno.net.ssh.IExecutionResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs commands on a remote host.
 */
public interface IExtendedRemoteExecutionService {

    /**
     * @return the kind of service, as the scan engine numbers it
     */
    long getServiceType();

    IRemoteExecutionResult executeCommand(String command) throws IOException;

    /**
     * @param timeout in milliseconds
     */
    IRemoteExecutionResult executeCommand(String command, int timeout) throws IOException;

    /**
     * Runs the command with the data as its input, copying its output to the stream.
     */
    IRemoteExecutionResult executeCommand(String command, InputStream data, OutputStream output, int timeout) throws IOException;

    /**
     * Runs the command, answering its prompts with the handlers.
     */
    IRemoteExecutionResult executeCommand(String command, int timeout, List<IExecutionResponseHandler> responseHandlers) throws IOException;

    /**
     * @return whether commands return their output
     */
    boolean isOutputReturned();

    boolean isInputStreamSupported();

    ISessionEndpoint getEndpoint();

    /**
     * Handles a failure of the connection.
     */
    void handleIOException(IOException e);

    void close() throws Throwable;
}
