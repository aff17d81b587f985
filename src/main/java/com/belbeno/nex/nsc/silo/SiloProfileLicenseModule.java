package com.belbeno.nex.nsc.silo;

/**
 * A licence module that a silo profile grants.
 */
public class SiloProfileLicenseModule
{
	private final String m_id;
	private final String m_name;

	public SiloProfileLicenseModule(String id, String name)
	{
		m_id = id;
		m_name = name;
	}

	public String getID()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}
}
