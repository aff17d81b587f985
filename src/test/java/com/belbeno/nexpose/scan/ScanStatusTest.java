package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A scan's stored status letter read back into its state, and the running/finished rules that the
 * scan lists and clean-up rest on.
 */
class ScanStatusTest {

    @Test
    void storedLetterGivesStateCodeAndName() {
        ScanStatus paused = ScanStatus.convertScanStatus("P");
        assertEquals(ScanStatus.STATUS_PAUSED, paused);
        assertEquals("paused", ScanStatus.asString(paused.getStatus()));
        for (ScanStatus status : ScanStatus.values()) {
            assertEquals(status, ScanStatus.convertScanStatus(String.valueOf(status.getCharStatus())));
            assertEquals(status.getCode(), status.getStatus());
            assertEquals(status, ScanStatus.fromByte(status.getCode()));
        }
        assertEquals(ScanStatus.STATUS_UNKNOWN, ScanStatus.convertScanStatus("Z"));
        assertEquals(ScanStatus.STATUS_UNKNOWN, ScanStatus.convertScanStatus(""));
        assertEquals(ScanStatus.STATUS_UNKNOWN, ScanStatus.convertScanStatus(null));
        assertEquals("unknown (9)", ScanStatus.asString((byte) 9));
    }

    @Test
    void runningAndFinishedStates() {
        assertTrue(ScanStatus.STATUS_RUNNING.isRunning());
        assertTrue(ScanStatus.STATUS_DISPATCHED.isRunning());
        assertFalse(ScanStatus.STATUS_INTEGRATING.isRunning());
        assertFalse(ScanStatus.STATUS_PAUSED.isRunning());
        assertTrue(ScanStatus.STATUS_INTEGRATING.isIntegrating());

        for (ScanStatus finished : new ScanStatus[] {ScanStatus.STATUS_ABORTED, ScanStatus.STATUS_SUCCESS,
                ScanStatus.STATUS_STOPPED, ScanStatus.STATUS_FAILED, ScanStatus.STATUS_PAUSED}) {
            assertTrue(finished.isFinished(), finished.name());
        }
        for (ScanStatus open : new ScanStatus[] {ScanStatus.STATUS_RUNNING, ScanStatus.STATUS_DISPATCHED,
                ScanStatus.STATUS_INTEGRATING, ScanStatus.STATUS_UNKNOWN}) {
            assertFalse(open.isFinished(), open.name());
        }
        assertTrue(ScanStatus.isAborted(ScanStatus.STATUS_ABORTED.getCode()));
    }
}
