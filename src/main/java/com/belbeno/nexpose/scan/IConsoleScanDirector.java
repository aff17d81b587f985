/*
 * A scan director that also exposes the console's scan data service.
 */
package com.belbeno.nexpose.scan;

public interface IConsoleScanDirector extends IBaseScanDirector {
	IScanDataService getConsoleScanDataService();
}
