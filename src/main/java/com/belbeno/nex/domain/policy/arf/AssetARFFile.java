package com.belbeno.nex.domain.policy.arf;

/**
 * A stored ARF results file with the asset of its node.
 */
public class AssetARFFile extends ARFFile
{
	private Long m_assetID;

	public Long getAssetID()
	{
		return m_assetID;
	}

	public void setAssetID(Long assetID)
	{
		m_assetID = assetID;
	}
}
