package com.belbeno.nex.nsc.silo;

/**
 * A global scan engine that a silo profile grants.
 */
public class SiloProfileScanEngine
{
	private final String m_scanEngineName;

	public SiloProfileScanEngine(String scanEngineName)
	{
		m_scanEngineName = scanEngineName;
	}

	public String getScanEngineName()
	{
		return m_scanEngineName;
	}
}
