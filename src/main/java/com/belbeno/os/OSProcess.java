package com.belbeno.os;

/**
 * A process that was started for the console.
 */
public class OSProcess
{
    private final Process m_process;

    public OSProcess(Process process)
    {
        m_process = process;
    }

    /**
     * Waits for the process to end and returns its exit value.
     */
    public int waitFor() throws InterruptedException
    {
        return m_process.waitFor();
    }

    public int exitValue()
    {
        return m_process.exitValue();
    }
}
