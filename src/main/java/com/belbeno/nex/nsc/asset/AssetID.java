package com.belbeno.nex.nsc.asset;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of an asset.
 */
public class AssetID extends TypeSafeLongID
{
	public AssetID(Long id)
	{
		super(id);
	}
}
