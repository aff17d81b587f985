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

/**
 * A scan pool consolidatable is a consolidatable for a multi-engine scan. Scan status updates
 * are a no-op for this class.
 */
public class ScanPoolConsolidatable extends ScanConsolidatable {


	/**
	 * Takes the same arguments as ScanConsolidatable and passes them on unchanged. Instances
	 * differ only in reporting pool consolidation and in discarding every status update.
	 */
	public ScanPoolConsolidatable(ScanID id, SiloID siloId, long remoteScanID, IScanLogEventHandler scanLogEventHandler, ARFResultManager arfResultManager, 
			File targetDirectory, IDataOriginFactory dataOriginFactory, IExecutiveScanLogIngestor logIngestor, final String engineScanLogFileName, 
		    final EngineSubScanID engineSubScanID, boolean isController, boolean isLegacyEngine, IScanLogRetriever scanRetriever ) throws IOException {
		
		super( id, siloId, remoteScanID, scanLogEventHandler, arfResultManager, targetDirectory, dataOriginFactory, logIngestor, engineScanLogFileName, engineSubScanID, isController, isLegacyEngine, scanRetriever );
	}

	/**
	 * Executive scans are always pool consolidatable
	 */
	@Override
	boolean isPoolConsolidatable() {
		// Always true, whatever the constructor arguments, including isController and
		// isLegacyEngine.
		return true;
	}
	
	/**
	 * Executive scans don't update scan status
	 */
	@Override
	public void updateScanStatus(EngineSubScanID engineSubScanID, byte status, String finishReason) {
		// Purposely empty
		
	}

}
