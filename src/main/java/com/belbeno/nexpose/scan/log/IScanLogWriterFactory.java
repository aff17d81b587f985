package com.belbeno.nexpose.scan.log;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanCreationException;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.scan.log.IScanLogWriter;

import java.io.IOException;

/**
 * Produces scan IDs and the writers that store a scan's log output. newScanLogWriter takes the
 * scan ID and both configs, so output can be placed with that scan.
 */
public interface IScanLogWriterFactory
{
    /**
     * Creates a new ScanID for a ScanConfig.
     *
     * @param siloID          The SiloID for which a new scan ID should be created.
     * @param scannableConfig The scannable scan configuration for which a new scan ID should be created.
     * @param scanConfig      The ScanConfig for which a new scan ID should be created.
     * @return A new ScanID for the specified SiloID.
     * @throws ScanCreationException The scan ID could not be created.
     */
    ScanID newScanID(SiloID siloID, ScannableScanConfig scannableConfig, ScanConfig scanConfig) throws ScanCreationException;

    /**
     * Creates a new scan log writer for a scan configuration.
     *
     * @param scannableConfig The scan configuration for which the scan log writer should be created.
     * @param scanConfig      The scan configuration.
     * @param scanID          The scan ID of the scan.
     * @param outputName      The name of the output.
     * @return A new scan log writer.
     * @throws IOException The scan log writer could not be created.
     */
    IScanLogWriter newScanLogWriter(ScannableScanConfig scannableConfig, ScanConfig scanConfig, ScanID scanID, String outputName) throws IOException;

}
