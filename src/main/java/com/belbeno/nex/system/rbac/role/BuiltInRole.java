package com.belbeno.nex.system.rbac.role;

import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The roles that every console has: their IDs and names, and the global administrator role that holds every
 * privilege.
 */
public final class BuiltInRole
{
	public static final RoleID GLOBAL_ADMIN_ROLE_ID = new RoleID(1);
	public static final RoleID SECURITY_MANAGER_ROLE_ID = new RoleID(2);
	public static final RoleID SITE_ADMIN_ROLE_ID = new RoleID(3);
	public static final RoleID SYSTEM_ADMIN_ROLE_ID = new RoleID(4);
	public static final RoleID USER_ROLE_ID = new RoleID(5);
	public static final RoleID CUSTOM_ROLE_ID = new RoleID(6);
	public static final RoleID CI_ONLY_ROLE_ID = new RoleID(7);

	public static final RoleName GLOBAL_ADMIN_NAME = new RoleName("global-admin");
	public static final RoleName SECURITY_MANAGER_NAME = new RoleName("security-manager");
	public static final RoleName SITE_ADMIN_NAME = new RoleName("site-admin");
	public static final RoleName SYSTEM_ADMIN_NAME = new RoleName("system-admin");
	public static final RoleName USER_NAME = new RoleName("user");
	public static final RoleName CUSTOM_ROLE_NAME = new RoleName("custom");
	public static final RoleName CI_ONLY_ROLE_NAME = new RoleName("ci-only");

	/** The global administrator: every privilege in every scope. */
	public static final Role GLOBAL_ADMIN_ROLE = new Role(GLOBAL_ADMIN_ROLE_ID, GLOBAL_ADMIN_NAME, "Global Administrator", true,
			"Holds every privilege.", MultiTenancyScope.GLOBAL);

	private static final Map<RoleName, Role> ROLES = new LinkedHashMap<>();

	static
	{
		for (Privilege privilege : Privilege.values())
		{
			if (privilege.isGlobalApplicable())
				GLOBAL_ADMIN_ROLE.addGlobalPrivilege(privilege);
			if (privilege.isSiteApplicable())
				GLOBAL_ADMIN_ROLE.addSitePrivilege(privilege);
			if (privilege.isAssetGroupApplicable())
				GLOBAL_ADMIN_ROLE.addGroupPrivilege(privilege);
		}
		ROLES.put(GLOBAL_ADMIN_NAME, GLOBAL_ADMIN_ROLE);
		builtIn(SECURITY_MANAGER_ROLE_ID, SECURITY_MANAGER_NAME, "Security Manager");
		builtIn(SITE_ADMIN_ROLE_ID, SITE_ADMIN_NAME, "Site Admin");
		builtIn(SYSTEM_ADMIN_ROLE_ID, SYSTEM_ADMIN_NAME, "System Admin");
		builtIn(USER_ROLE_ID, USER_NAME, "User");
		builtIn(CUSTOM_ROLE_ID, CUSTOM_ROLE_NAME, "Custom");
		builtIn(CI_ONLY_ROLE_ID, CI_ONLY_ROLE_NAME, "CI Only");
	}

	private BuiltInRole()
	{
	}

	private static void builtIn(RoleID id, RoleName name, String fullName)
	{
		ROLES.put(name, new Role(id, name, fullName, true, fullName, MultiTenancyScope.GLOBAL));
	}

	/**
	 * @return A copy of the built-in role of the name, without the privileges that the database gives it, or
	 *         {@code null} when no built-in role has the name.
	 */
	public static Role getBuiltinRole(RoleName name)
	{
		Role role = ROLES.get(name);
		return role == null ? null : new Role(role);
	}
}
