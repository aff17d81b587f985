package com.belbeno.nex.nsc.silo.tenant;

/**
 * The name of a business.
 */
public class BusinessName
{
	private final String m_name;

	public BusinessName(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
