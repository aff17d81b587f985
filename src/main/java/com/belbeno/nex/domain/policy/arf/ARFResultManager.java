package com.belbeno.nex.domain.policy.arf;

import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.scan.ScanID;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects the ARF results that a scan announces, until the console fetches them, and stores the
 * fetched files.
 */
public class ARFResultManager
{
	private final ARFRepository m_arfRepository;
	private final Queue<ARFResult> m_results = new ConcurrentLinkedQueue<>();

	public ARFResultManager(ARFRepository arfRepository)
	{
		m_arfRepository = arfRepository;
	}

	/**
	 * Records a result to fetch.
	 */
	public void addResult(ARFResult result)
	{
		m_results.add(result);
	}

	/**
	 * @return The next result to fetch, which leaves the manager, or {@code null} when there is none.
	 */
	public ARFResult getResult()
	{
		return m_results.poll();
	}

	/**
	 * Stores a fetched results file of the node in the scan.
	 */
	public void addARFResultsFile(NodeID nodeID, ScanID scanID, File file) throws IOException
	{
		m_arfRepository.addARFResultsFile(nodeID, scanID, file);
	}
}
