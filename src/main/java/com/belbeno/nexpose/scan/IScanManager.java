package com.belbeno.nexpose.scan;

import com.belbeno.editions.LicensedOption;
import com.belbeno.extension.ExtensionException;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.engine.IEngineInfo;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Supported scan management operations. These methods should be fast and non-blocking.
 *
 */
public interface IScanManager extends IScanHookManager {

	/** fixed string to indicate that a scan is down and cannot process actions. includes "tunnel is down" strings */
	public static final String SCAN_TARGET_UNAVAILABLE = "Scan target unavailable";

	/**
	 * Number of scan engines this manager knows of. The lookup can fail with IOException.
	 */
	int getScanEngineCount() throws IOException;

	String getScanEngineName();

	/**
	 * Looks up the manager of another engine by the name that its getScanEngineName reports.
	 */
	IScanManager getScanManager(String scanEngineName) throws IOException;

	/**
	 * Return the set of ScanIDs currently being scanned.
	 */
	Set<ScanID> getActiveScanIDs();

	/**
	 *  Get scan statistics for any previously-run scan.
	 */
	ScanStatistics getScanStatistics(ScanID scanId) throws IOException;

	/**
	 * Ingestor that receives the given scan's asset assessments. Obtaining it can fail with
	 * IOException.
	 */
	MonitorableAssetAssessmentIngestor getIngestor(ScanID scanId) throws IOException;

	/**
	 * Check if the scan ran in distributed engine mode
	 */
	boolean isDistributedScan(ScanID scanID) throws IOException;

	/**
	 * Delete all local information about a scan.  The scan must be finished.
	 * @param scanID ID of the scan to be stopped.
	 */
	void deleteScan(ScanID scanID) throws IOException;

	/**
	 * This method launches a scan.
	 * @param scanConfig
	 * @param oemCode
	 * @return
	 * @throws ScanCreationException
	 */

	INexposeScanContext launchScan(ScannableScanConfig scanConfig, String oemCode, OEMConfig oemConfig, ScanID siloScanID, List<LicensedOption> licensedOptions)
			throws IOException, ScanCreationException, ExtensionException;

	/**
	 * Get the Directory with Scan Context files
	 */
	File getScanContentDir(ScanID scanID) throws IOException;

	/**
	 * Get the ZIP file with port scan results
	 * @param id ID of the scan
	 */
	File getPortscansZip(ScanID id) throws IOException;

	/**
	 *  Get the directory where the scan logs are saved.
	 */
	File getScanLog(ScanID scanID) throws IOException;

	/**
	 * @return object with some information about the scan engine running on this executive
	 */
	IEngineInfo getEngineInfo();
}
