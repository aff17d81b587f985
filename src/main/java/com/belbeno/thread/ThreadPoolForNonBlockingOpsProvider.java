package com.belbeno.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the shared pool of daemon threads for short operations that never block, sized to the
 * processors.
 */
public final class ThreadPoolForNonBlockingOpsProvider
{
    public static final ThreadPoolForNonBlockingOpsProvider INSTANCE = new ThreadPoolForNonBlockingOpsProvider();

    private final ExecutorService m_executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
        new DaemonThreadFactory("non-blocking-ops"));

    public ExecutorService getExecutorService()
    {
        return m_executor;
    }

    private ThreadPoolForNonBlockingOpsProvider()
    {
    }
}
