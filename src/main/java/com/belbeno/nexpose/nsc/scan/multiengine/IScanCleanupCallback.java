package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.nex.scan.ScanID;

public interface IScanCleanupCallback
{
    /**
     * Receives the ID of the scan to be cleaned up.
     */
    void handle(ScanID scanID);
}
