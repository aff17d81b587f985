/*
 * Declares how an engine pool registers with a health monitor and how callers report an engine as
 * dead or removed.
 */
package com.belbeno.nexpose.engine;

import com.belbeno.nexpose.scan.IScanManager;

import java.io.IOException;

public interface IEngineHealthMonitor {

	public void registerWithEngineMonitor(ScanEnginePool pool);

	public void notifyMonitorDeadEngine(IScanManager scanEngine) throws IOException;

	public void notifyRemovedEngine(IScanManager scanEngine) throws IOException;

}
