package com.belbeno.nex.nsc.silo;

import com.belbeno.nex.nsc.report.ReportTemplateID;

/**
 * A global report template that a silo profile grants.
 */
public class SiloProfileReportTemplate
{
	private final ReportTemplateID m_id;
	private final String m_name;

	public SiloProfileReportTemplate(ReportTemplateID id, String name)
	{
		m_id = id;
		m_name = name;
	}

	public ReportTemplateID getID()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}
}
