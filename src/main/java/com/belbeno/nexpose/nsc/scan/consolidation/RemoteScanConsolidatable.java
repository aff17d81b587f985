/*
 * ScanConsolidatable variant that adds nothing of its own. Its constructor forwards every argument
 * unchanged to the base. Because it keeps the base location description "remote", isForLocalScan
 * returns false, which is what separates it from the local variant.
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

public class RemoteScanConsolidatable extends ScanConsolidatable {

    public RemoteScanConsolidatable(ScanID scanID, SiloID siloID, long remoteScanID, IScanLogEventHandler handler, ARFResultManager arfResultManager, File scanDirectory,
            IDataOriginFactory dataOriginFactory, IExecutiveScanLogIngestor aggregateIngestor, String logFilePrefix, EngineSubScanID engineSubScanID, boolean arfPersistenceEnabled,
            boolean acesLoggingEnabled, IScanLogRetriever scanLogRetriever) throws IOException {
        super(scanID, siloID, remoteScanID, handler, arfResultManager, scanDirectory, dataOriginFactory, aggregateIngestor, logFilePrefix, engineSubScanID, arfPersistenceEnabled,
                acesLoggingEnabled, scanLogRetriever);
    }

}
