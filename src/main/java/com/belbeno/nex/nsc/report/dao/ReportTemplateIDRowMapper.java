package com.belbeno.nex.nsc.report.dao;

import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeStringIDRowMapper;

/**
 * Maps a row to the ID of a report template, from its "rtmpl_id" column.
 */
public class ReportTemplateIDRowMapper extends TypeSafeStringIDRowMapper<ReportTemplateID>
{
	public ReportTemplateIDRowMapper()
	{
		this("rtmpl_id");
	}

	public ReportTemplateIDRowMapper(String columnName)
	{
		super(columnName);
	}

	@Override
	protected ReportTemplateID newInstance(String id)
	{
		return new ReportTemplateID(id);
	}
}
