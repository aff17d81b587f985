package com.belbeno.nex.domain.asset.group;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;

/**
 * The summary of a stored asset group, with the group's ID.
 */
public class IdentifiableAssetGroupSynopsis extends AssetGroupSynopsis
{
	private final AssetGroupID m_assetGroupID;

	public IdentifiableAssetGroupSynopsis(AssetGroupID assetGroupID, int numAssets, double riskScore, int numCriticalVulnerabilities,
		int numSevereVulnerabilities, int numModerateVulnerabilities)
	{
		super(numAssets, riskScore, numCriticalVulnerabilities, numSevereVulnerabilities, numModerateVulnerabilities);
		m_assetGroupID = assetGroupID;
	}

	public AssetGroupID getAssetGroupID()
	{
		return m_assetGroupID;
	}
}
