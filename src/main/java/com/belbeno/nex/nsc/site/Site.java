package com.belbeno.nex.nsc.site;

/**
 * A site as an asset's membership shows it: its ID and name.
 */
public class Site
{
	private final SiteID m_id;
	private final String m_name;

	public Site(SiteID id, String name)
	{
		m_id = id;
		m_name = name;
	}

	public SiteID getID()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}
}
