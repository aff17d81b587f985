package com.belbeno.nex.system.rbac.role;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.Privileges;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.support.rowset.SqlRowSet;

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

	/**
	 * @return The roles of the silo of the request, the global ones among them.
	 */
	public Set<Role> getRoles()
	{
		Set<Role> roles = new LinkedHashSet<>();
		for (RoleID roleID : roleIDs(getSQL("q_getRoleIDs"), Parameters.noParams()))
			roles.add(getRole(roleID));
		return roles;
	}

	/**
	 * @return The roles of each silo.
	 */
	public Map<SiloID, Set<Role>> getAllRoles()
	{
		Map<SiloID, Set<Role>> roles = new LinkedHashMap<>();
		SqlRowSet rows = m_queryExecutor.queryForRowSet(getSQL("q_getAllSiloRoleIDs"), Parameters.noParams());
		while (rows.next())
		{
			roles.computeIfAbsent(new SiloID(rows.getString("silo_id")), id -> new LinkedHashSet<>())
					.add(getRole(new RoleID(rows.getInt("role_id"))));
		}
		return roles;
	}

	/**
	 * @return A page of the custom roles of the silo of the request, by name.
	 */
	public Page<Role> getCustomRoles(PageCriteria criteria)
	{
		Parameters parameters = Parameters.params().set(Parameters.LIMIT, criteria.isLoadAll() || criteria.getRowsPerPage() < 0
				? Integer.MAX_VALUE : criteria.getRowsPerPage()).set(Parameters.OFFSET, Math.max(criteria.getStartIndex(), 0));
		List<Role> roles = new ArrayList<>();
		for (RoleID roleID : roleIDs(getSQL("q_getCustomRoleIDs"), parameters))
			roles.add(getRole(roleID));
		Integer total = m_queryExecutor.getInteger(getSQL("q_countCustomRoles"), Parameters.noParams());
		return Page.buildPage(total == null ? 0 : total, roles, criteria);
	}

	/**
	 * Stores a new role with its privileges.
	 *
	 * @return The ID of the new role.
	 */
	public RoleID createRole(Role role)
	{
		RoleID roleID = m_queryExecutor.insert(getSQL("q_insertRole"), roleParameters(role), (rs, row) -> new RoleID(rs.getInt("role_id")));
		storePrivileges(roleID, role);
		return roleID;
	}

	/**
	 * Stores the role's details and replaces its privileges.
	 */
	public void updateRole(Role role)
	{
		m_queryExecutor.update(getSQL("q_updateRole"), roleParameters(role).set("roleID", role.getID()));
		m_queryExecutor.update(getSQL("q_deleteRolePrivileges"), Parameters.params().set("roleID", role.getID()));
		storePrivileges(role.getID(), role);
	}

	/**
	 * @return Whether a role was removed.
	 */
	public boolean removeRole(RoleID roleID, MultiTenancyScope scope)
	{
		return m_queryExecutor.update(getSQL("q_deleteRole"),
				Parameters.params().set("roleID", roleID).set("scope", scope.getShortString())) > 0;
	}

	private void storePrivileges(RoleID roleID, Role role)
	{
		Set<Privilege> privileges = EnumSet.noneOf(Privilege.class);
		for (Privileges scoped : role.getPrivileges())
			privileges.addAll(scoped.getPrivileges());
		for (Privilege privilege : privileges)
			m_queryExecutor.update(getSQL("q_insertRolePrivilege"), Parameters.params().set("roleID", roleID).set("privilege", privilege.name()));
	}

	private List<RoleID> roleIDs(String sql, Parameters parameters)
	{
		return m_queryExecutor.query(sql, parameters, (rs, row) -> new RoleID(rs.getInt("role_id")));
	}

	private static Parameters roleParameters(Role role)
	{
		return Parameters.params().set("roleName", role.getRoleName()).set("fullName", role.getFullName())
				.set("enabled", role.getEnabled()).set("description", role.getDescription())
				.set("scope", role.getRoleScope() == null ? null : role.getRoleScope().getShortString());
	}

	private static RoleID first(List<RoleID> roleIDs)
	{
		return roleIDs.isEmpty() ? null : roleIDs.get(0);
	}
}
