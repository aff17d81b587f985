package com.belbeno.nex.system.silo;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleName;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user's access to a silo: the role held in it, and the sites and asset groups that the role applies to.
 */
public class SiloAccessConfig
{
	private final SiloID m_siloID;
	private Role m_role;
	private boolean m_allSites;
	private boolean m_allGroups;
	private final Set<Integer> m_sites = new LinkedHashSet<>();
	private final Set<Integer> m_groups = new LinkedHashSet<>();

	public SiloAccessConfig(SiloID siloID, Role role)
	{
		m_siloID = siloID;
		m_role = role;
	}

	public SiloID getSiloID()
	{
		return m_siloID;
	}

	public Role getRole()
	{
		return m_role;
	}

	public void setRole(Role role)
	{
		m_role = role;
	}

	public RoleName getRoleName()
	{
		return m_role == null ? null : m_role.getRoleName();
	}

	public boolean isAllSites()
	{
		return m_allSites;
	}

	public void setAllSites(boolean allSites)
	{
		m_allSites = allSites;
	}

	public boolean isAllGroups()
	{
		return m_allGroups;
	}

	public void setAllGroups(boolean allGroups)
	{
		m_allGroups = allGroups;
	}

	/**
	 * @return The IDs of the sites that the role applies to, unless it applies to all.
	 */
	public Set<Integer> getSites()
	{
		return m_sites;
	}

	public void addSite(Integer siteID)
	{
		m_sites.add(siteID);
	}

	/**
	 * @return The IDs of the asset groups that the role applies to, unless it applies to all.
	 */
	public Set<Integer> getGroups()
	{
		return m_groups;
	}

	public void addGroup(Integer groupID)
	{
		m_groups.add(groupID);
	}
}
