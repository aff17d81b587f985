package com.belbeno.nexpose.nsc.scan;

import com.belbeno.lang.Pair;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ScannableScanConfig;

/**
 * A factory implementation for usable console scan tasks
 *
 */
public interface IConsoleScanTaskFactory
{
    /**
     * Provides a way to create a scan task to be run within the console.  This scan task implementation shouldn't throw checked exceptions and
     * the only error that should be thrown are IllegalArgumentExceptions.  Throw all checked exceptions as IllegalArgumentExceptions.  
     *
     * @param config the configuration for this scan
     * @param scanImporter an importer to import the results
     * @param scanID the scan ID of the scan
     * 
     * @return a pair consisting of a scan context and a callable that will be invoked by the console
     * 
     * @throws IllegalArgumentException thrown if a preparation error has occurred when creating the scan task  
     */
    Pair<ISiloScanContext, IConsoleScanTask> createConsoleScanTask(final ScannableScanConfig config, ConsoleScanImporter scanImporter, 
            ScanID scanID);
}
