package com.belbeno.nex.nsc.silo;

/**
 * A global scan template that a silo profile grants.
 */
public class SiloProfileScanTemplate
{
	private final String m_scanTemplateName;

	public SiloProfileScanTemplate(String scanTemplateName)
	{
		m_scanTemplateName = scanTemplateName;
	}

	public String getScanTemplateName()
	{
		return m_scanTemplateName;
	}
}
