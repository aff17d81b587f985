package com.belbeno.nex.nsc.scan.dao;

import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeStringIDRowMapper;

/**
 * Maps a scan template column to a ScanTemplateID.
 */
public class ScanTemplateIDRowMapper extends TypeSafeStringIDRowMapper<ScanTemplateID>
{
	/**
	 * @param column The column that holds the scan template ID.
	 */
	public ScanTemplateIDRowMapper(String column)
	{
		super(column);
	}

	@Override
	protected ScanTemplateID newInstance(String value)
	{
		return new ScanTemplateID(value);
	}
}
