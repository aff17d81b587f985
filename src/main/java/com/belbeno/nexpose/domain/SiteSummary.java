package com.belbeno.nexpose.domain;

import java.util.Objects;

/**
 * The name and ID of a site, as the service-provider interface hands sites out.
 */
public class SiteSummary
{
	private final String m_name;

	private final int m_id;

	public SiteSummary(String name, int id)
	{
		m_name = Objects.requireNonNull(name, "The name of the site cannot be null");
		m_id = id;
	}

	public String getName()
	{
		return m_name;
	}

	public int getId()
	{
		return m_id;
	}
}
