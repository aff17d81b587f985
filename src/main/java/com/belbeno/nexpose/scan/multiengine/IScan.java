package com.belbeno.nexpose.scan.multiengine;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.id.EngineSubScanID;

import java.io.File;

/**
 * Represents an inflight scan.
 */
public interface IScan
{
    /**
     * Return the directory to store data for this scan.
     * @return File where scan data is/should be.
     */
    File getScanDirectory();

    /**
     * Return the SiloID for this scan
     * @return SiloID
     */
    SiloID getSiloID();

    /**
     * Return the ScanID for this scan
     * @return ScanID
     */
    ScanID getScanID();

    /**
     * Engine information for the engine running this scan
     * @return Engine information
     */
    String getEngineInfo();

    /**
     * Notify that the status of the scan has changed
     *
     * @param id The EngineSubScanID of the sub-scan.
     * @param scanStatus The new scan status for the sub-scan.
     * @param errorMessage An error message or information on the status of the scan.
     */
    public void updateScanStatus(EngineSubScanID id, byte scanStatus, String errorMessage);

    /**
     * Return EngineSubScanId for this scan
     * @return EngineSubScanId for this scan
     */
    EngineSubScanID getEngineSubScanID();

}
