package com.belbeno.nexpose.nsc.scan.lifecyclemonitor;

import com.belbeno.nexpose.scan.multiengine.IScan;

import java.io.IOException;

/**
 * An interface that provides the means of determining if a scan has completed and why it may have finished.
 */
public interface IScanCompletionReporter {

    /**
     * Gets the current status of the scan.
     * 
     * @param scan
     *            The scan to get the status of.
     * @return the scan status.
     * @throws IOException
     *             when an issue arose while accessing a resource.
     * @throws RuntimeException
     *             when an unexpected runtime exception arose.
     */
    public byte getScanStatus(IScan scan) throws IOException, RuntimeException;

    /**
     * Gets the scan finish reason of the scan.
     * 
     * @param scan
     *            The scan to get the finish reason of.
     * @return the scan finish reason.
     * @throws IOException
     *             when an issue arose while accessing a resource.
     * @throws RuntimeException
     *             when an unexpected runtime exception arose.
     */
    public String getScanFinishReason(IScan scan) throws IOException, RuntimeException;

}
