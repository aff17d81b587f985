package com.belbeno.memory;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * Decides whether there is memory enough to start more work, from the use of the pool of
 * long-lived objects.
 */
public final class ResourceDecisionManager
{
    public static final ResourceDecisionManager INSTANCE = new ResourceDecisionManager();

    /** The share of the pool in use above which no new report is started. */
    private static final double REPORT_LIMIT = 0.85;

    /**
     * Tells whether a report may start: the long-lived pool is less than 85% used (always, when
     * the pool or its maximum is unknown).
     */
    public boolean isSafeToCreateReport()
    {
        MemoryPoolMXBean pool = MemoryUtils.getTenuredMemoryPool();
        if (pool == null)
            return true;

        MemoryUsage usage = pool.getUsage();
        return usage.getMax() <= 0 || usage.getUsed() < REPORT_LIMIT * usage.getMax();
    }

    private ResourceDecisionManager()
    {
    }
}
