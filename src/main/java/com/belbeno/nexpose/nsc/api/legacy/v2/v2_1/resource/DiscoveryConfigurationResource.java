package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

/**
 * The discovery connection of a dynamic site, with a link to its configuration.
 */
public class DiscoveryConfigurationResource extends Resource
{
	private long          m_id;
	private String        m_name;
	private DiscoveryType m_connectionType;
	private Resource      m_config;

	public long getId()
	{
		return m_id;
	}

	public void setId(long id)
	{
		m_id = id;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	@JsonProperty("connection_type")
	public DiscoveryType getConnectionType()
	{
		return m_connectionType;
	}

	@JsonProperty("connection_type")
	public void setConnectionType(DiscoveryType connectionType)
	{
		m_connectionType = connectionType;
	}

	public Resource getConfig()
	{
		return m_config;
	}

	public void setConfig(Resource config)
	{
		m_config = config;
	}
}
