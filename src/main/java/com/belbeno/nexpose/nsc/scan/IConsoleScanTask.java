package com.belbeno.nexpose.nsc.scan;

import java.util.concurrent.Callable;

/**
 * The interface for a scan task that is run by the console.
 * 
 */
public interface IConsoleScanTask extends Callable<Void>
{
    /**
     * Causes the scan to stop and produces a partial scan
     *
     * @param reason          Detailed reason for stopping the scan
     */
    void stopScan(String reason);
    
    /**
     * Causes the scan to pause and produces a partial scan
     *
     * @param reason          Detailed reason for pausing the scan
     */
    void pauseScan(String reason);
    
    /**
     * Determines whether or not the scan can be stopped. If <code>false</code>, this means that {@link #stopScan(String)}
     * will not have any effect and the scan will be stopped by some other means (such as cancelling).
     *
     * @return <code>true</code> if the scan can be stopped, otherwise <code>false</code>
     */
    boolean canStop();
}
