package com.belbeno.nex.domain.policy.arf;

import com.belbeno.nex.nsc.asset.node.NodeID;

import java.io.File;

/**
 * An ARF results file that a scan produced for a node, as the engine names it; the console
 * fetches it and stores it.
 */
public class ARFResult
{
	private final NodeID m_nodeID;
	private final File m_file;

	public ARFResult(NodeID nodeID, File file)
	{
		m_nodeID = nodeID;
		m_file = file;
	}

	public NodeID getNodeID()
	{
		return m_nodeID;
	}

	public File getFile()
	{
		return m_file;
	}

	public String getName()
	{
		return m_file.getName();
	}

	@Override
	public String toString()
	{
		return m_nodeID + ":" + m_file;
	}
}
