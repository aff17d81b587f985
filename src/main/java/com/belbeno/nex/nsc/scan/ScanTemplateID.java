package com.belbeno.nex.nsc.scan;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * The ID of a scan template.
 */
public class ScanTemplateID extends TypeSafeStringID
{
	public ScanTemplateID(String id)
	{
		super(id);
	}
}
