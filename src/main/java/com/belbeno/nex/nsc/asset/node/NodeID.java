package com.belbeno.nex.nsc.asset.node;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a node, a scanned instance of an asset.
 */
public class NodeID extends TypeSafeLongID
{
	public NodeID(Long id)
	{
		super(id);
	}
}
