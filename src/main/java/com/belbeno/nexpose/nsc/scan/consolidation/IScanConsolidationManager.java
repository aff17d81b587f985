/*
 * Contract for a manager that subscribes and unsubscribes consolidatable scans, exposes the scan
 * directory and log, finalizes consolidation and accepts a cleanup task.
 */
package com.belbeno.nexpose.nsc.scan.consolidation;

import com.belbeno.multitenant.task.AdminSiloTask;

import java.io.File;
import java.io.IOException;

public interface IScanConsolidationManager {

    File getScanLog() throws IOException;

    File getScanDir();

    void subscribe(IScanConsolidatable scan);

    void unsubscribe(IScanConsolidatable scan);

    boolean finalizeConsolidation(boolean forCurrentScanOnly);

    void waitForConsolidationOnce();

    void setCleanupJob(AdminSiloTask<Void> cleanupJob);

}
