package com.belbeno.nex.nsc.engine;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a scan engine history entry.
 */
public class ScanEngineHistoryID extends TypeSafeLongID
{
	public ScanEngineHistoryID(Long id)
	{
		super(id);
	}
}
