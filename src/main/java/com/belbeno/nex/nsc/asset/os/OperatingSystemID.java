package com.belbeno.nex.nsc.asset.os;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of an operating system.
 */
public class OperatingSystemID extends TypeSafeLongID
{
	public OperatingSystemID(Long id)
	{
		super(id);
	}
}
