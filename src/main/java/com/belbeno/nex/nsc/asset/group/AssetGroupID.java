package com.belbeno.nex.nsc.asset.group;

import com.belbeno.nex.nsc.asset.AssetCollectionID;

/**
 * The ID of an asset group.
 */
public class AssetGroupID extends AssetCollectionID
{
	public AssetGroupID(Integer id)
	{
		super(id);
	}
}
