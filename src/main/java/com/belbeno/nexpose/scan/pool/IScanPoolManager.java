package com.belbeno.nexpose.scan.pool;

/**
 * Scan member pool manager.</br>
 *
 * This manager will handle the execution of a scan pool partner group discovery, collect outbound messages to send to
 * the scan member pool partners and process inbound messages.
 *
 */
public interface IScanPoolManager {

    /**
     * Starts the scan pool manager.
     *
     * @return True if the scan member manager started, false if there were errors.
     */
    public boolean start();

    /**
     * Checks if the scan pool manager is the started state.
     *
     * @return True if scan pool manager is started, false if not started.
     */
    public boolean isStarted();

    /**
     * Stops the scan member pool manager.
     *
     */
    public void stop();

    /**
     * Gets the message manager associated with the scan member pool manager.
     *
     * @return Message manager.
     */
    public IScanPoolMessageManager getMessageManager();
}
