package com.belbeno.os.linux;

import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;

/**
 * A system service run by an init script, which answers "status" (exit 0 when running) and
 * "stop".
 */
public class LinuxDaemon
{
    /** The status of a running daemon. */
    public static final int STATUS_RUNNING = 1;

    /** The status of a daemon that does not run. */
    public static final int STATUS_STOPPED = 0;

    private final String m_initScript;
    private final String m_name;
    private final String m_description;

    public LinuxDaemon(OSProvider provider, String initScript, String name, String description)
    {
        m_initScript = initScript;
        m_name = name;
        m_description = description;
    }

    /**
     * Returns {@link #STATUS_RUNNING} or {@link #STATUS_STOPPED}.
     */
    public int getCurrentStatus() throws OSException
    {
        return OSUtils.run(null, m_initScript, "status") == 0 ? STATUS_RUNNING : STATUS_STOPPED;
    }

    public void stop() throws OSException
    {
        int code = OSUtils.run(null, m_initScript, "stop");
        if (code != 0)
            throw new OSException("Could not stop the " + m_name + " daemon (" + m_description + ").", code);
    }
}
