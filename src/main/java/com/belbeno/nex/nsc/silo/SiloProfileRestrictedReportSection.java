package com.belbeno.nex.nsc.silo;

/**
 * A report section that a silo profile withholds.
 */
public class SiloProfileRestrictedReportSection
{
	private final String m_name;

	public SiloProfileRestrictedReportSection(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}
}
