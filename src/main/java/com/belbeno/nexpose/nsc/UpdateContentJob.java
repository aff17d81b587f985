package com.belbeno.nexpose.nsc;

/**
 * The automatic content update of the Security Console. While it runs, the auto update of the
 * software waits.
 */
public class UpdateContentJob
    {
    private volatile boolean m_running = false;

    public void setRunning(boolean running)
        {
        m_running = running;
        }

    public boolean isRunning()
        {
        return m_running;
        }
    }
