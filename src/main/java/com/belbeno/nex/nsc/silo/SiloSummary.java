package com.belbeno.nex.nsc.silo;

import com.belbeno.multitenant.silo.SiloID;

/**
 * A silo with its licence limits and how much of them it uses.
 */
public class SiloSummary
{
	private final SiloID m_id;
	private final String m_name;
	private final SiloProfileID m_profileID;
	private final String m_description;
	private final int m_maxAssets;
	private final int m_maxUsers;
	private final int m_assets;
	private final int m_users;
	private final int m_maxHostedAssets;

	/**
	 * A limit of -1 means none.
	 */
	public SiloSummary(SiloID id, String name, SiloProfileID profileID, String description, int maxAssets, int maxUsers, int assets,
			int users, int maxHostedAssets)
	{
		m_id = id;
		m_name = name;
		m_profileID = profileID;
		m_description = description;
		m_maxAssets = maxAssets;
		m_maxUsers = maxUsers;
		m_assets = assets;
		m_users = users;
		m_maxHostedAssets = maxHostedAssets;
	}

	public SiloID getID()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}

	public SiloProfileID getProfileID()
	{
		return m_profileID;
	}

	public String getDescription()
	{
		return m_description;
	}

	public int getMaxAssets()
	{
		return m_maxAssets;
	}

	public int getMaxUsers()
	{
		return m_maxUsers;
	}

	public int getAssets()
	{
		return m_assets;
	}

	public int getUsers()
	{
		return m_users;
	}

	public int getMaxHostedAssets()
	{
		return m_maxHostedAssets;
	}
}
