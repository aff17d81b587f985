package com.belbeno.nexpose.nsc.scan.consolidation;

import com.belbeno.nexpose.nsc.scan.lifecyclemonitor.IScanCompletionReporter;
import com.belbeno.nexpose.scan.multiengine.IScan;

import java.io.IOException;

/**
 * {@link IScanLogRetriever} implementation that doesn't fetch anything; it always reports the xlog as ready to be read and the scan as finished.
 */
public class NoOpScanLogRetriever implements IScanLogRetriever, IScanCompletionReporter {

    /**
     * Always true, so every consolidate pass reads and ingests the xlog.
     */
    @Override
    public synchronized boolean fetchScanXlog(IScanConsolidatable consolidatable) throws IOException {
        return true;
    }

    @Override
    public synchronized void fetchScanLog(IScanConsolidatable consolidatable) throws IOException {
        return;
    }

    @Override
    public void fetchARFResult(IScanConsolidatable consolidatable) {
        return;
    }

    @Override
    public void fetchACESResult(IScanConsolidatable consolidatable) {
        return;
    }

    /**
     * The same status, 1, is reported for every scan.
     */
    @Override
    public byte getScanStatus(IScan scan) {
        return 1;
    }

    @Override
    public String getScanFinishReason(IScan scan) {
        // No finish reason is ever reported.
        return null;
    }

}
