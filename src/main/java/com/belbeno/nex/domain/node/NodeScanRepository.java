package com.belbeno.nex.domain.node;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyScanStructures;
import com.belbeno.nex.domain.policy.arf.ARFResult;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.scan.ScanID;

import java.io.File;

/**
 * What the integration of one scan's results keeps about the nodes of the scan: the scan and its
 * silo, the policy scan's state, and the ARF results that the nodes produced, which are fetched
 * and stored when the scan's results are consolidated.
 */
public class NodeScanRepository
{
	private final SiloID m_siloID;
	private final ScanID m_scanID;
	private final PolicyScanStructures m_policyScanStructures;
	private final ARFResultManager m_arfResultManager;

	public NodeScanRepository(SiloID siloID, ScanID scanID, PolicyScanStructures policyScanStructures, ARFResultManager arfResultManager)
	{
		m_siloID = siloID;
		m_scanID = scanID;
		m_policyScanStructures = policyScanStructures;
		m_arfResultManager = arfResultManager;
	}

	public SiloID getSiloID()
	{
		return m_siloID;
	}

	public ScanID getScanID()
	{
		return m_scanID;
	}

	public PolicyScanStructures getPolicyScanStructures()
	{
		return m_policyScanStructures;
	}

	/**
	 * Records an ARF results file that the scan produced for the node, to fetch and store.
	 */
	public void addARFResult(NodeID nodeID, File file)
	{
		m_arfResultManager.addResult(new ARFResult(nodeID, file));
	}
}
