package com.belbeno.nex.domain.discovery;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a discovered asset.
 */
public class DiscoveryAssetID extends TypeSafeLongID
{
	public DiscoveryAssetID(Long id)
	{
		super(id);
	}
}
