package com.belbeno.nex.nsc.asset.software;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a software.
 */
public class SoftwareID extends TypeSafeLongID
{
	public SoftwareID(Long id)
	{
		super(id);
	}
}
