/*
 * ScanConsolidatable variant for a scan on this side. Its constructor forwards every argument
 * unchanged to the base, which checks them and builds the engine sub-ingestor. Its only change is
 * the location description, which makes isForLocalScan return true.
 */
package com.belbeno.nexpose.nsc.scan.consolidation;

import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.scan.multiengine.IExecutiveScanLogIngestor;
import com.belbeno.nexpose.scan.id.EngineSubScanID;
import com.belbeno.scan.log.handler.IScanLogEventHandler;

import java.io.File;
import java.io.IOException;

public class LocalScanConsolidatable extends ScanConsolidatable {

    public LocalScanConsolidatable(ScanID scanID, SiloID siloID, long remoteScanID, IScanLogEventHandler handler, ARFResultManager arfResultManager, File scanDirectory,
            IDataOriginFactory dataOriginFactory, IExecutiveScanLogIngestor aggregateIngestor, String logFilePrefix, EngineSubScanID engineSubScanID, boolean arfPersistenceEnabled,
            boolean acesLoggingEnabled, IScanLogRetriever scanLogRetriever) throws IOException {
        super(scanID, siloID, remoteScanID, handler, arfResultManager, scanDirectory, dataOriginFactory, aggregateIngestor, logFilePrefix, engineSubScanID, arfPersistenceEnabled,
                acesLoggingEnabled, scanLogRetriever);
    }

    @Override
    protected String getScanLocationDescription() {
        // isForLocalScan compares against this same constant, so this override is what marks the
        // scan as local; returning anything else would send it down the remote path.
        return ScanConsolidatable.LOCATION_DISCRIPTION_LOCAL;
    }

}
