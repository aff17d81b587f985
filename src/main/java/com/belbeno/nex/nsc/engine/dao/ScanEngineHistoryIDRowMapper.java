package com.belbeno.nex.nsc.engine.dao;

import com.belbeno.nex.nsc.engine.ScanEngineHistoryID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

/**
 * Maps the seng_hist_id column to a ScanEngineHistoryID.
 */
public class ScanEngineHistoryIDRowMapper extends TypeSafeLongIDRowMapper<ScanEngineHistoryID>
{
	/**
	 * Reads the ID from the seng_hist_id column.
	 */
	public ScanEngineHistoryIDRowMapper()
	{
		super("seng_hist_id");
	}

	@Override
	protected ScanEngineHistoryID newInstance(Long value)
	{
		return new ScanEngineHistoryID(value);
	}
}
