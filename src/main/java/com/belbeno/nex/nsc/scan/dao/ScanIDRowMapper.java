package com.belbeno.nex.nsc.scan.dao;

import com.belbeno.nex.scan.ScanID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

/**
 * Maps the scan_id column to a ScanID.
 */
public class ScanIDRowMapper extends TypeSafeLongIDRowMapper<ScanID>
{
	/**
	 * Reads the ID from the scan_id column.
	 */
	public ScanIDRowMapper()
	{
		super("scan_id");
	}

	@Override
	protected ScanID newInstance(Long value)
	{
		return new ScanID(value);
	}
}
