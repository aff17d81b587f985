package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.ScanManager;

import java.io.IOException;
import java.util.Objects;

/**
 * Archives the results from a local scan.
 *
 */
public class LocalScanResultsArchiver
{
    private ScanManager m_scanManager = null;
    
    /**
     * Creates a new local scan results archiver using the scan manager provided.
     *
     * @param scanManager manages the scan resources for local execution
     */
    public LocalScanResultsArchiver(ScanManager scanManager)
    {
        Objects.requireNonNull(scanManager, "The scan manager must not be null.");
        
        m_scanManager = scanManager;
    }

    /**
     * Archives the scan results.
     *
     * @param scanID the scan ID of the scan to archive
     * 
     * @throws IOException occurs if there is a problem archiving the local files
     */
    public void archiveResults(ScanID scanID) throws IOException
    {
        // Archiving here only removes the scan's status result from the scan manager; this class
        // copies or moves no files itself.
        m_scanManager.removeScanStatusResult(scanID);
    }
}
