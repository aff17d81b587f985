package com.belbeno.nex.nsc.asset;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of an import of assets.
 */
public class AssetImportID extends TypeSafeLongID
{
	public AssetImportID(Long id)
	{
		super(id);
	}
}
