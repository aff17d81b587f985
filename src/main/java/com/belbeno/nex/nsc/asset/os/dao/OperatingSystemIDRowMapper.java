package com.belbeno.nex.nsc.asset.os.dao;

import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

/**
 * Maps a row to the ID of an operating system, from its "os_id" column.
 */
public class OperatingSystemIDRowMapper extends TypeSafeLongIDRowMapper<OperatingSystemID>
{
	public OperatingSystemIDRowMapper()
	{
		this("os_id");
	}

	public OperatingSystemIDRowMapper(String columnName)
	{
		super(columnName);
	}

	@Override
	protected OperatingSystemID newInstance(Long id)
	{
		return new OperatingSystemID(id);
	}
}
