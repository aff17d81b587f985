package com.belbeno.nex.domain.node;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyScanStructures;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.scan.ScanID;

/**
 * Makes the node repository of a scan's results.
 */
public class NodeScanRepositoryFactory
{
	public NodeScanRepository newInstance(SiloID siloID, ScanID scanID, PolicyScanStructures policyScanStructures,
		ARFResultManager arfResultManager)
	{
		return new NodeScanRepository(siloID, scanID, policyScanStructures, arfResultManager);
	}
}
