package com.belbeno.nexpose.util;

import java.lang.management.MemoryPoolMXBean;

/**
 * A simple class to help with determining if the JVM has enough space to hold a memory chunk.
 */
public class SimpleMemoryCheck {

    /**
     * A convenience method to determine if the size you wish to allocate will fit into the heap
     *
     * @param chunkSize The number of bytes you wish to allocate.
     * @param heap The heap MemoryPoolMXBean
     * @return Whether or not the amount of free memory is more than the requested chunk size.
     */
    public static boolean isMemoryFree(long chunkSize, MemoryPoolMXBean heap) {
        boolean memoryIsFree = false;
        // A size of zero passes; a negative size or a null pool gives false.
        if(Math.signum(chunkSize) >= 0 && heap != null) {
            long available = heap.getUsage().getUsed();
            // The comparison is strict. With max 1000 and used 600, a chunk of 399 fits but 400
            // does not. An undefined max of -1 always gives false.
            if((heap.getUsage().getMax() - available) - chunkSize > 0) {
                memoryIsFree = true;
            }
        }

        return memoryIsFree;
    }

}
