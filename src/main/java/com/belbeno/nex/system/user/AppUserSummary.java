package com.belbeno.nex.system.user;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.silo.SiloAccessConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An application user with what a user listing shows of it: its access to each silo, its last login and the
 * numbers of silos, sites and asset groups it may access.
 */
public class AppUserSummary
{
	private final AppUser m_appUser;
	private final Map<SiloID, SiloAccessConfig> m_siloAccessConfigs = new HashMap<>();
	private String m_authModule;
	private Date m_lastLoginTime;
	private int m_siloCount;
	private int m_siteCount;
	private int m_groupCount;

	public AppUserSummary(AppUser appUser)
	{
		m_appUser = appUser;
	}

	public AppUser getAppUser()
	{
		return m_appUser;
	}

	public UserID getUserID()
	{
		return m_appUser.getID();
	}

	public String getLoginName()
	{
		return m_appUser.getLoginName();
	}

	public String getFullName()
	{
		return m_appUser.getFullName();
	}

	public String getEmail()
	{
		return m_appUser.getEmail();
	}

	public boolean isDisabled()
	{
		return m_appUser.isDisabled();
	}

	public boolean isSuperUser()
	{
		return m_appUser.isSuperUser();
	}

	public String getAuthName()
	{
		return m_appUser.getAuthName();
	}

	/**
	 * @return The name of the authentication module of the user's authentication source.
	 */
	public String getAuthModule()
	{
		return m_authModule;
	}

	public void setAuthModule(String authModule)
	{
		m_authModule = authModule;
	}

	/**
	 * @return The user's access to the silo, or {@code null}.
	 */
	public SiloAccessConfig getSiloAccessConfig(SiloID siloID)
	{
		return m_siloAccessConfigs.get(siloID);
	}

	public void addSiloAccessConfig(SiloAccessConfig siloAccessConfig)
	{
		m_siloAccessConfigs.put(siloAccessConfig.getSiloID(), siloAccessConfig);
	}

	/**
	 * @return Whether the user is a super user, or holds the global all-privilege in the silo.
	 */
	public boolean isAdmin(SiloID siloID)
	{
		if (m_appUser.isSuperUser())
			return true;
		SiloAccessConfig access = m_siloAccessConfigs.get(siloID);
		Role role = access == null ? null : access.getRole();
		return role != null && role.getGlobalPrivileges().hasPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE);
	}

	public Date getLastLoginTime()
	{
		return m_lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime)
	{
		m_lastLoginTime = lastLoginTime;
	}

	public int getSiloCount()
	{
		return m_siloCount;
	}

	public void setSiloCount(int siloCount)
	{
		m_siloCount = siloCount;
	}

	public int getSiteCount()
	{
		return m_siteCount;
	}

	public void setSiteCount(int siteCount)
	{
		m_siteCount = siteCount;
	}

	public int getGroupCount()
	{
		return m_groupCount;
	}

	public void setGroupCount(int groupCount)
	{
		m_groupCount = groupCount;
	}
}
