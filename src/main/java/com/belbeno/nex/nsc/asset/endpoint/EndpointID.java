package com.belbeno.nex.nsc.asset.endpoint;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of an endpoint (a service port) of a node.
 */
public class EndpointID extends TypeSafeLongID
{
	public EndpointID(Long id)
	{
		super(id);
	}
}
