package com.belbeno.nexpose.engine;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.IScanActivityMonitor;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.support.ISupportPackage;
import com.belbeno.updater.UpdateException;

import java.io.IOException;
import java.util.Collection;

/**
 * A scan manager that can also report details about the engine it drives. Methods declaring
 * IOException may fail while contacting the engine. getScanEngineStatus() declares no exception
 * and returns the local code, while the overload takes checkForUpdates. The update ID and date
 * calls may also throw UpdateException. getMissingVulnerabilityChecks returns only the requested
 * IDs the engine lacks.
 */
public interface IEngineInfo extends IScanActivityMonitor, IScanManager {

    /**
     * Return information identifying the operating system of the host on which the scan engine is running.
     *
     * @return the engine's operating system
     */

    public String getOS() throws IOException;

    /**
     * Return the local status code of the scan engine.
     *
     * @return the local status code
     */
    public byte getScanEngineStatus();

    /**
     * Return the status code of the scan engine.
     *
     * @param checkForUpdates
     * @return the status code
     */
    public byte getScanEngineStatus(boolean checkForUpdates);

    /**
     * Return the current local time for this scan engine.
     *
     * @return the local time for this scan engine
     */
    public long getScanEngineLocalTime() throws IOException;

    /**
     * Indicates whether this is a hosted scan engine.
     *
     * @return true if the scan engine is a hosted scan engine
     */

    public boolean isHostedScanEngine() throws IOException;

    /**
     * Return the last update ID for this scan engine.
     *
     * @return the last update ID for this scan
     */
    public long getLastUpdateID() throws UpdateException, IOException;

    /**
     * Return the last update date for this scan engine.
     *
     * @return the last update date for this scan
     */
    public long getLastUpdateDate() throws UpdateException, IOException;

    /**
     * Return a support package for the scan engine.
     *
     * @return support package
     */
    public ISupportPackage getSupport() throws IOException;

    /**
     * Retrieve the status of the scan for the engine
     *
     * @param scanID the ID of the instance of the scan on the engine of interest
     * @return the ScanStatistics module with return information on the status of the scan
     */
    public ScanStatistics getEngineScanStatistics(final ScanID scanID) throws IOException;

    /**
     * Retrieve information on vulnerability checks available for use by the engine.
     *
     * @param checkIDs the IDs of checks for which engine support is sought
     * @return the collection of IDs for those checks which are missing from the engine
     */
    public Collection<VulnerabilityCheckID> getMissingVulnerabilityChecks(final Collection<VulnerabilityCheckID> checkIDs) throws IOException;
}
