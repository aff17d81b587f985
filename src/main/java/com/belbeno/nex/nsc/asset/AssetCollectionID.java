package com.belbeno.nex.nsc.asset;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * The ID of a collection of assets: a site, an asset group or a tag.
 */
public abstract class AssetCollectionID extends TypeSafeIntegerID
{
	protected AssetCollectionID(Integer id)
	{
		super(id);
	}
}
