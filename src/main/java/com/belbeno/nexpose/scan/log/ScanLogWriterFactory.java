package com.belbeno.nexpose.scan.log;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.scan.log.IScanLogWriter;
import com.belbeno.scan.log.ScanLog;
import com.belbeno.scan.log.ScanLogWriter;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * This is a default implementation of the {@link IScanLogWriterFactory} that
 * stores scan logs and results below a scans directory.
 * </p>
 */
public class ScanLogWriterFactory implements IScanLogWriterFactory
{
    /**
     * This is the root passed to ScanDirectoryService for both scan IDs and result directories.
     * The constructor rejects null.
     */
    protected File m_scansDirectory;

    public ScanLogWriterFactory(File scansDirectory)
    {
        if (scansDirectory == null)
        {
            throw new IllegalArgumentException("The scans directory must not be null.");
        }
        this.m_scansDirectory = scansDirectory;
    }


    @Override
    public synchronized ScanID newScanID(SiloID siloID, ScannableScanConfig scannableConfig, ScanConfig scanConfig) {
        // Create the new scan ID.
        return ScanDirectoryService.getNextScanID(m_scansDirectory, siloID);
    }

    @Override
    public synchronized IScanLogWriter newScanLogWriter(ScannableScanConfig scannableConfig, ScanConfig scanConfig, ScanID scanID, String outputName) throws IOException
    {
        // Create a sub-directory for the scan log and results.
        File scansDirectory = ScanDirectoryService.getScanResultsDirectory(m_scansDirectory, scanID, scannableConfig.getSiloID());

        // Return the scan log writer.
        return new ScanLogWriter(new ScanLog(scansDirectory.toPath()).getOutputSource(outputName), !scannableConfig.isInvulnerableStorageEnabled());
    }


}
