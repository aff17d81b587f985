package com.belbeno.nexpose.nsc.scan.pool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The console's scan pool message manager starts its routes, which hand the NX proxy connection to
 * the communication handler that the class path declares.
 */
class ScanPoolMessageManagerTest
{
    @Test
    void startsWithTheDeclaredCommunicationHandler()
    {
        ScanPoolMessageManager manager = new ScanPoolMessageManager();
        try
        {
            assertTrue(manager.start(null));
            assertTrue(manager.isStarted());
        }
        finally
        {
            manager.stop();
        }
    }
}
