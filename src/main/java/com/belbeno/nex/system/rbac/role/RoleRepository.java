package com.belbeno.nex.system.rbac.role;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.List;

/**
 * Reads the roles and their privileges.
 */
public class RoleRepository extends DatabaseRepository<RoleRepository>
{
	@Override
	protected RoleRepository self()
	{
		return this;
	}

	/**
	 * @return The role with its privileges, or {@code null}.
	 */
	public Role getRole(RoleID roleID)
	{
		if (roleID == null)
			return null;
		List<Role> roles = m_queryExecutor.query(getSQL("q_getRole"), Parameters.params().set("roleID", roleID),
				(rs, row) -> new Role(new RoleID(rs.getInt("role_id")), new RoleName(rs.getString("role_name")), rs.getString("full_name"),
						rs.getBoolean("enabled"), rs.getString("description"), MultiTenancyScope.getMultiTenancyScope(rs.getString("scope"))));
		if (roles.isEmpty())
			return null;
		Role role = roles.get(0);
		for (String name : m_queryExecutor.queryForList(getSQL("q_getRolePrivileges"), Parameters.params().set("roleID", roleID), String.class))
		{
			Privilege privilege = Privilege.valueOf(name);
			if (privilege.isGlobalApplicable())
				role.addGlobalPrivilege(privilege);
			if (privilege.isSiteApplicable())
				role.addSitePrivilege(privilege);
			if (privilege.isAssetGroupApplicable())
				role.addGroupPrivilege(privilege);
		}
		return role;
	}

	/**
	 * @return The user's role in the silo of the request, or {@code null}.
	 */
	public Role getRole(UserID userID)
	{
		return getRole(first(m_queryExecutor.query(getSQL("q_getUserRoleID"), Parameters.params().set("userID", userID),
				(rs, row) -> new RoleID(rs.getInt("role_id")))));
	}

	/**
	 * @return The ID of the role of the name, or {@code null}.
	 */
	public RoleID getRoleID(RoleName roleName)
	{
		return first(m_queryExecutor.query(getSQL("q_getRoleID"), Parameters.params().set("roleName", roleName),
				(rs, row) -> new RoleID(rs.getInt("role_id"))));
	}

	private static RoleID first(List<RoleID> roleIDs)
	{
		return roleIDs.isEmpty() ? null : roleIDs.get(0);
	}
}
