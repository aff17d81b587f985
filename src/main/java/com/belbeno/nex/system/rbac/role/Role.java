package com.belbeno.nex.system.rbac.role;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.GroupPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeID;
import com.belbeno.nex.system.rbac.privilege.Privileges;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * A role: a named set of global, site and asset group privileges.
 */
public class Role implements IIdentifiable<RoleID>
{
	/** The start of the name of the custom role that is made for one user. */
	private static final String USER_DEFINED_CUSTOM_PREFIX = "custom-user-";

	private RoleID m_id;
	private RoleName m_roleName;
	private String m_fullName;
	private boolean m_enabled = true;
	private String m_description;
	private MultiTenancyScope m_roleScope = MultiTenancyScope.SILO;
	private final GlobalPrivileges m_globalPrivileges = new GlobalPrivileges();
	private final SitePrivileges m_sitePrivileges = new SitePrivileges();
	private final GroupPrivileges m_groupPrivileges = new GroupPrivileges();

	public Role()
	{
	}

	public Role(RoleName roleName)
	{
		m_roleName = roleName;
	}

	public Role(RoleID id, RoleName roleName, String fullName, boolean enabled, String description, MultiTenancyScope roleScope)
	{
		m_id = id;
		m_roleName = roleName;
		m_fullName = fullName;
		m_enabled = enabled;
		m_description = description;
		m_roleScope = roleScope;
	}

	/**
	 * Copies the role and its privileges.
	 */
	public Role(Role other)
	{
		this(other.m_id, other.m_roleName, other.m_fullName, other.m_enabled, other.m_description, other.m_roleScope);
		m_globalPrivileges.getPrivileges().addAll(other.m_globalPrivileges.getPrivileges());
		m_sitePrivileges.getPrivileges().addAll(other.m_sitePrivileges.getPrivileges());
		m_groupPrivileges.getPrivileges().addAll(other.m_groupPrivileges.getPrivileges());
	}

	/**
	 * @return The name of the custom role made for the user.
	 */
	public static RoleName generateUserDefinedCustomRoleName(int userID)
	{
		return new RoleName(USER_DEFINED_CUSTOM_PREFIX + userID);
	}

	/**
	 * @return Whether this is the custom role made for one user.
	 */
	public boolean isUserDefinedCustom()
	{
		return m_roleName != null && String.valueOf(m_roleName.getID()).startsWith(USER_DEFINED_CUSTOM_PREFIX);
	}

	public RoleID getID()
	{
		return m_id;
	}

	/**
	 * @return This role.
	 */
	public Role setID(RoleID id)
	{
		m_id = id;
		return this;
	}

	public RoleName getRoleName()
	{
		return m_roleName;
	}

	public void setName(RoleName roleName)
	{
		m_roleName = roleName;
	}

	public String getFullName()
	{
		return m_fullName;
	}

	/**
	 * @return This role.
	 */
	public Role setFullName(String fullName)
	{
		m_fullName = fullName;
		return this;
	}

	public boolean getEnabled()
	{
		return m_enabled;
	}

	/**
	 * @return This role.
	 */
	public Role setEnabled(boolean enabled)
	{
		m_enabled = enabled;
		return this;
	}

	public String getDescription()
	{
		return m_description;
	}

	/**
	 * @return This role.
	 */
	public Role setDescription(String description)
	{
		m_description = description;
		return this;
	}

	public MultiTenancyScope getRoleScope()
	{
		return m_roleScope;
	}

	/**
	 * @return This role.
	 */
	public Role setRoleScope(MultiTenancyScope roleScope)
	{
		m_roleScope = roleScope;
		return this;
	}

	public GlobalPrivileges getGlobalPrivileges()
	{
		return m_globalPrivileges;
	}

	public SitePrivileges getSitePrivileges()
	{
		return m_sitePrivileges;
	}

	public GroupPrivileges getGroupPrivileges()
	{
		return m_groupPrivileges;
	}

	public void addGlobalPrivilege(Privilege privilege)
	{
		m_globalPrivileges.addPrivilege(privilege);
	}

	public void addSitePrivilege(Privilege privilege)
	{
		m_sitePrivileges.addPrivilege(privilege);
	}

	public void addGroupPrivilege(Privilege privilege)
	{
		m_groupPrivileges.addPrivilege(privilege);
	}

	/**
	 * @return The global, site and asset group privileges of the role.
	 */
	public Collection<Privileges> getPrivileges()
	{
		return Arrays.<Privileges>asList(m_globalPrivileges, m_sitePrivileges, m_groupPrivileges);
	}

	/**
	 * @return What the privileges of the role allow, whatever their scope.
	 */
	public Set<PrivilegeID> getPrivilegeIDs()
	{
		Set<PrivilegeID> ids = EnumSet.noneOf(PrivilegeID.class);
		for (Privileges privileges : getPrivileges())
		{
			for (Privilege privilege : privileges.getPrivileges())
				ids.add(privilege.getID());
		}
		return ids;
	}
}
