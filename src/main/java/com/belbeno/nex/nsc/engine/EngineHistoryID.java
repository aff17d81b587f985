package com.belbeno.nex.nsc.engine;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of an entry of the history of scan engines.
 */
public class EngineHistoryID extends TypeSafeLongID
{
	public EngineHistoryID(Long id)
	{
		super(id);
	}
}
