package com.belbeno.nex.domain.asset.group;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;

/**
 * A stored asset group, with its ID.
 */
public class IdentifiableAssetGroup extends AssetGroup implements IIdentifiable<AssetGroupID>
{
	private final AssetGroupID m_id;

	public IdentifiableAssetGroup(AssetGroupID id, String groupName, SearchCriteria searchCriteria)
	{
		super(groupName, searchCriteria);
		m_id = id;
	}

	public IdentifiableAssetGroup(AssetGroupID id, AssetGroup assetGroup)
	{
		super(assetGroup);
		m_id = id;
	}

	@Override
	public AssetGroupID getID()
	{
		return m_id;
	}

	/**
	 * @return The number of the group's assets, from its loaded synopsis.
	 */
	public int getAssetCount()
	{
		return getAssetGroupSynopsis().getNumAssets();
	}

	public int getCriticalVulns()
	{
		return getAssetGroupSynopsis().getNumCriticalVulnerabilities();
	}

	public int getSevereVulns()
	{
		return getAssetGroupSynopsis().getNumSevereVulnerabilities();
	}

	public int getModerateVulns()
	{
		return getAssetGroupSynopsis().getNumModerateVulnerabilities();
	}
}
