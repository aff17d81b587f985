package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nexpose.nsc.scan.multiengine.ISubScanLifeCycle;
import com.belbeno.nexpose.scan.multiengine.IScan;

public interface IScanCompletionCallback
{
    /**
     * Takes the final byte status and a qualified status string; unlike resumeFailedScan, no
     * required lifecycle state is declared here.
     */
    void completeScan(IScan scan, ISubScanLifeCycle lifeCycle, byte status, String qualifiedStatus);
    
    /**
     * Resumes a scan that unable to connect back to the manager after the managed engine is done processing.
     * 
     * This method is designed to recover from transient errors where the managed engine fails to correctly re-establish
     * communication.
     * 
     * @param scan the scan
     * @param lifeCycle the lifecycle
     * @param status the status to use in the event the scan should be marked as resumed
     * @param failureReason the failure reason
     * 
     * @throws IllegalStateException if the associated lifecycle is not in a failed state
     */
    void resumeFailedScan(IScan scan, ISubScanLifeCycle lifeCycle, byte status, String failureReason);
}
