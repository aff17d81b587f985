package com.belbeno.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the memory use of this Java machine.
 */
public final class MemoryUtils
{
    /**
     * Returns the use of every memory pool, by pool name, and of the whole heap and non-heap
     * memory under "heap" and "non-heap".
     */
    public static Map<String, MemoryUsage> getAllUsage()
    {
        Map<String, MemoryUsage> usage = new LinkedHashMap<>();
        usage.put("heap", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
        usage.put("non-heap", ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
            usage.put(pool.getName(), pool.getUsage());
        return usage;
    }

    /**
     * Returns the heap pool of the long-lived objects (the one that supports a usage threshold),
     * or null when there is none.
     */
    public static MemoryPoolMXBean getTenuredMemoryPool()
    {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
        {
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported())
                return pool;
        }
        return null;
    }

    private MemoryUtils()
    {
    }
}
