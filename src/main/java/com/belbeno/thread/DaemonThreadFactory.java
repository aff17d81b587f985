package com.belbeno.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after a base name and a count, such as "report-1".
 */
public class DaemonThreadFactory implements ThreadFactory
{
    private final String m_name;
    private final AtomicInteger m_count = new AtomicInteger();

    /**
     * Names the threads "daemon-1", "daemon-2" and so on.
     */
    public DaemonThreadFactory()
    {
        this("daemon");
    }

    public DaemonThreadFactory(String name)
    {
        m_name = name;
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, m_name + "-" + m_count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
