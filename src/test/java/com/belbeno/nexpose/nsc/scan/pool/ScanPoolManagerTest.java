package com.belbeno.nexpose.nsc.scan.pool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The scan pool manager starts only once an NSE manager is set.
 */
class ScanPoolManagerTest
{
    @Test
    void aStartWithoutAnNSEManagerLeavesItStopped()
    {
        ScanPoolManager manager = new ScanPoolManager(null, null);
        assertThrows(IllegalStateException.class, manager::start);
        assertFalse(manager.isStarted());
    }
}
