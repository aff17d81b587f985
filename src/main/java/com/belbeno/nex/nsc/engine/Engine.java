package com.belbeno.nex.nsc.engine;

import com.belbeno.model.identity.IIdentifiable;

import java.util.List;

/**
 * A scan engine as the console lists it: where it is, its versions and the pools it belongs to.
 */
public class Engine implements IIdentifiable<EngineID>
{
	private final EngineID m_id;
	private final String m_title;
	private final String m_address;
	private final int m_port;
	private final String m_productVersion;
	private final String m_contentVersion;
	private final String m_lastRefresh;
	private final String m_lastUpdate;
	private final List<String> m_associatedEnginePools;

	public Engine(EngineID id, String title, String address, int port, String productVersion, String contentVersion,
			String lastRefresh, String lastUpdate, List<String> associatedEnginePools)
	{
		m_id = id;
		m_title = title;
		m_address = address;
		m_port = port;
		m_productVersion = productVersion;
		m_contentVersion = contentVersion;
		m_lastRefresh = lastRefresh;
		m_lastUpdate = lastUpdate;
		m_associatedEnginePools = associatedEnginePools;
	}

	@Override
	public EngineID getID()
	{
		return m_id;
	}

	public String getTitle()
	{
		return m_title;
	}

	public String getAddress()
	{
		return m_address;
	}

	public int getPort()
	{
		return m_port;
	}

	/**
	 * @return The code of the engine's scope: "G" for global, "S" for silo.
	 */
	public String getScope()
	{
		return m_id.getScope().getShortString();
	}

	public String getProductVersion()
	{
		return m_productVersion;
	}

	public String getContentVersion()
	{
		return m_contentVersion;
	}

	public String getLastRefresh()
	{
		return m_lastRefresh;
	}

	public String getLastUpdate()
	{
		return m_lastUpdate;
	}

	/**
	 * @return The names of the engine pools that the engine belongs to.
	 */
	public List<String> getAssociatedEnginePools()
	{
		return m_associatedEnginePools;
	}
}
