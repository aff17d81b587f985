package com.belbeno.net.winrm;

/**
 * Collects the standard output and error of a command run over WinRM.
 */
public class WinRMRemoteExecutionResultHandler {

    private final StringBuilder m_stdOut = new StringBuilder();
    private final StringBuilder m_stdErr = new StringBuilder();

    public void handleStdOut(String text) {
        m_stdOut.append(text);
    }

    public void handleStdErr(String text) {
        m_stdErr.append(text);
    }

    public StringBuilder getStdOutBuffer() {
        return m_stdOut;
    }

    public StringBuilder getStdErrBuffer() {
        return m_stdErr;
    }
}
