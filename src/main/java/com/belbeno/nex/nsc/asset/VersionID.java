package com.belbeno.nex.nsc.asset;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * The version of an asset.
 */
public class VersionID extends TypeSafeIntegerID
{
	public VersionID(Integer id)
	{
		super(id);
	}
}
