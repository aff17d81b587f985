package com.belbeno.nex.nsc.silo;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * The ID of a silo profile.
 */
public class SiloProfileID extends TypeSafeStringID
{
	public SiloProfileID(String id)
	{
		super(id);
	}
}
