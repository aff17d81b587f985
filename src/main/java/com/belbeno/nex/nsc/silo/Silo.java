package com.belbeno.nex.nsc.silo;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.nsc.silo.tenant.TenantInfo;

/**
 * A silo: a tenant's own part of the console, with its profile, database and licence limits.
 */
public class Silo
{
	private final SiloID m_id;
	private final String m_name;
	private final SiloProfileID m_profileID;
	private final String m_description;
	private final String m_databaseID;
	private final int m_maxAssets;
	private final int m_maxUsers;
	private final int m_maxHostedAssets;
	private TenantInfo m_tenantInfo;
	private PCIInfo m_pciInfo;

	/**
	 * @param databaseID The ID of the database server that holds the silo's data.
	 */
	public Silo(SiloID id, String name, SiloProfileID profileID, String description, String databaseID, int maxAssets, int maxUsers,
			int maxHostedAssets)
	{
		m_id = id;
		m_name = name;
		m_profileID = profileID;
		m_description = description;
		m_databaseID = databaseID;
		m_maxAssets = maxAssets;
		m_maxUsers = maxUsers;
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

	public String getDatabaseID()
	{
		return m_databaseID;
	}

	public int getMaxAssets()
	{
		return m_maxAssets;
	}

	public int getMaxUsers()
	{
		return m_maxUsers;
	}

	public int getMaxHostedAssets()
	{
		return m_maxHostedAssets;
	}

	public TenantInfo getTenantInfo()
	{
		return m_tenantInfo;
	}

	public void setTenantInfo(TenantInfo tenantInfo)
	{
		m_tenantInfo = tenantInfo;
	}

	public PCIInfo getPCIInfo()
	{
		return m_pciInfo;
	}

	public void setPCIInfo(PCIInfo pciInfo)
	{
		m_pciInfo = pciInfo;
	}
}
