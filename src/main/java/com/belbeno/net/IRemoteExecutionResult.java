package com.belbeno.net;

import java.io.InputStream;

/**
 * The result of a command run on a remote host.
 */
public interface IRemoteExecutionResult {

    boolean hasReturnCode();

    int getReturnCode();

    /**
     * @return whether the command succeeded
     */
    boolean isSuccessful();

    boolean hasStdOutput();

    InputStream getStdOutput();

    boolean hasStdError();

    InputStream getStdError();
}
