package com.belbeno.nex.nsc.engine.dao;

import com.belbeno.nex.nsc.engine.EngineHistoryID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

/**
 * Maps the engine_hist_id column to an EngineHistoryID.
 */
public class EngineHistoryIDRowMapper extends TypeSafeLongIDRowMapper<EngineHistoryID>
{
	/**
	 * Reads the ID from the engine_hist_id column.
	 */
	public EngineHistoryIDRowMapper()
	{
		super("engine_hist_id");
	}

	@Override
	protected EngineHistoryID newInstance(Long value)
	{
		return new EngineHistoryID(value);
	}
}
