package com.belbeno.nex.domain.policy.arf;

/**
 * A stored ARF (asset reporting format) results file: the results of one policy on one node in
 * one scan, in a results archive that holds them under the policy's ID.
 */
public class ARFFile
{
	private ARFFileID m_arfFileID;
	private String m_policyID;
	private int m_siteID;
	private long m_scanID;
	private long m_nodeID;
	private String m_filePath;

	public ARFFileID getARFFileID()
	{
		return m_arfFileID;
	}

	public void setARFFileID(ARFFileID arfFileID)
	{
		m_arfFileID = arfFileID;
	}

	/**
	 * @return The string form of the policy's ID.
	 */
	public String getPolicyID()
	{
		return m_policyID;
	}

	public void setPolicyID(String policyID)
	{
		m_policyID = policyID;
	}

	public int getSiteID()
	{
		return m_siteID;
	}

	public void setSiteID(int siteID)
	{
		m_siteID = siteID;
	}

	public long getScanID()
	{
		return m_scanID;
	}

	public void setScanID(long scanID)
	{
		m_scanID = scanID;
	}

	public long getNodeID()
	{
		return m_nodeID;
	}

	public void setNodeID(long nodeID)
	{
		m_nodeID = nodeID;
	}

	/**
	 * @return The path of the results archive.
	 */
	public String getFilePath()
	{
		return m_filePath;
	}

	public void setFilePath(String filePath)
	{
		m_filePath = filePath;
	}

	@Override
	public String toString()
	{
		return m_policyID + "@" + m_filePath;
	}
}
