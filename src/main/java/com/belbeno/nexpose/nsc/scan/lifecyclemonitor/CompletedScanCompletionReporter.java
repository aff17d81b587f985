package com.belbeno.nexpose.nsc.scan.lifecyclemonitor;

import com.belbeno.nexpose.scan.multiengine.IScan;

import java.io.IOException;

/**
 * An IScanCompletionReporter instance that provides a predetermined scan completion state on demand.
 */
public class CompletedScanCompletionReporter implements IScanCompletionReporter {
    /**
     * Status and reason are fixed when the reporter is built. Both getters ignore the scan
     * argument, so one instance gives the same answer for every scan it is asked about.
     */
    private byte m_status;
    private String m_reason;
    
    @Override
    public byte getScanStatus(IScan scan) throws IOException, RuntimeException {
        return m_status;
    }

    @Override
    public String getScanFinishReason(IScan scan) throws IOException, RuntimeException {
        return m_reason;
    }

    /**
     * Creates a new instance of CompletedScanCompletionReporter given a fixed status and reason.
     * 
     * @param status
     *            The scan status returned when getScanStatus(IScan) is called.
     * @param reason
     *            The scan reason returned when getScanFinishReason(IScan) is called.
     */
    public CompletedScanCompletionReporter(byte status, String reason) {
        m_status = status;
        m_reason = reason;
    }
}
