/*
 * Contract for starting, resuming, stopping and pausing scans from a scan configuration or scan
 * ID. Starting and resuming return an INexposeScanContext; the start overloads differ by an
 * optional OEM configuration, and resuming also takes the ID of the scan to continue.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.extension.ExtensionException;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.oem.OEMConfig;

import java.io.IOException;

public interface IBaseScanDirector {
	INexposeScanContext startNewScan(ScannableScanConfig scanConfig, String initiatingUser) throws IOException, ScanCreationException, ExtensionException;

	INexposeScanContext startNewScan(ScannableScanConfig scanConfig, String initiatingUser, OEMConfig oemConfig) throws IOException, ScanCreationException, ExtensionException;

	INexposeScanContext resumeScan(ScannableScanConfig scanConfig, String initiatingUser, OEMConfig oemConfig, ScanID scanID) throws IOException, ScanCreationException, ExtensionException;

	void stopScan(ScanID idScan, String initiatingUser, boolean scanHasBeenShutDown) throws IOException, ScanCreationException;

	void pauseScan(ScanID idScan, String msg) throws IOException, ScanCreationException;
}
