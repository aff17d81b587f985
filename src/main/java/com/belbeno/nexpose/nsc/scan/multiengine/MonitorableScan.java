package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.id.EngineSubScanID;

import java.io.File;

/**
 * Takes remoteScanID before logDir and passes them in swapped order to match AbstractScan's
 * constructor.
 */
public class MonitorableScan extends AbstractScan {
    public MonitorableScan(ScanID scanID, SiloID siloID, EngineSubScanID remoteScanID, File logDir) {
        super(scanID, siloID, logDir, remoteScanID);
    }
}
