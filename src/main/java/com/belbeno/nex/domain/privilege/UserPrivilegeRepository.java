package com.belbeno.nex.domain.privilege;

import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.GroupPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.rbac.privilege.Privileges;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.user.User;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the privileges of the users of the silo: the privileges of their roles, and the sites, asset groups,
 * assets and scans that their roles apply to. A super user (one with the global all-privilege) holds every
 * privilege everywhere.
 */
public class UserPrivilegeRepository extends DatabaseRepository<UserPrivilegeRepository>
{
	@Override
	protected UserPrivilegeRepository self()
	{
		return this;
	}

	/**
	 * The system user (SystemUserID), under which the console's own tasks run, holds the all-privilege.
	 */
	public GlobalPrivileges getGlobalPrivileges(int userID)
	{
		GlobalPrivileges privileges = new GlobalPrivileges();
		if (SystemUserID.SYSTEM_USER_ID.getID().equals(userID))
			privileges.addPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE);
		addPrivileges(privileges, getSQL("q_getUserGlobalPrivileges"), Parameters.params().set("userID", userID));
		return privileges;
	}

	public boolean hasGlobalPrivilege(int userID, Privilege privilege)
	{
		return getGlobalPrivileges(userID).hasPrivilege(privilege);
	}

	/**
	 * @param objectID The site or asset group that the privilege is held over; ignored for the global scope.
	 * @return Whether the user holds the privilege in the scope.
	 */
	public boolean hasPrivilege(int userID, Privilege privilege, PrivilegeScope scope, int objectID)
	{
		switch (scope)
		{
			case SITE:
				return getSitePrivileges(new UserID(userID), new SiteID(objectID)).hasPrivilege(privilege);
			case GROUP:
				return getGroupPrivileges(new UserID(userID), new AssetGroupID(objectID)).hasPrivilege(privilege);
			default:
				return hasGlobalPrivilege(userID, privilege);
		}
	}

	/**
	 * Lets the user's role apply to the site or asset group.
	 *
	 * @param objectID The site or asset group; -1 for all of the scope.
	 * @param scopeID The ID of the scope, site or asset group.
	 */
	public void addUserObjectAccess(UserID userID, int objectID, int scopeID)
	{
		m_queryExecutor.update(getSQL("q_addUserObjectAccess"),
				Parameters.params().set("userID", userID).set("objectID", objectID).set("scopeID", scopeID));
	}

	/**
	 * Stops the user's role applying to the site or asset group.
	 *
	 * @param objectID The site or asset group; -1 for all of the scope.
	 * @param scopeID The ID of the scope, site or asset group.
	 */
	public void removeUserObjectAccess(UserID userID, int objectID, int scopeID)
	{
		m_queryExecutor.update(getSQL("q_removeUserObjectAccess"),
				Parameters.params().set("userID", userID).set("objectID", objectID).set("scopeID", scopeID));
	}

	public boolean isSuperUser(int userID)
	{
		return getGlobalPrivileges(userID).hasPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE);
	}

	/**
	 * @return The site privileges of the user's role, whatever the site.
	 */
	public SitePrivileges getSitePrivileges(int userID)
	{
		SitePrivileges privileges = new SitePrivileges();
		if (isSuperUser(userID))
			addAll(privileges, true);
		else
			addPrivileges(privileges, getSQL("q_getUserRoleSitePrivileges"), Parameters.params().set("userID", userID));
		return privileges;
	}

	/**
	 * @return The privileges of the user over the site; none when the user's role does not apply to it.
	 */
	public SitePrivileges getSitePrivileges(UserID userID, SiteID siteID)
	{
		SitePrivileges privileges = new SitePrivileges(siteID);
		if (isSuperUser(userID.getID()))
			addAll(privileges, true);
		else
			addPrivileges(privileges, getSQL("q_getUserSitePrivileges"), Parameters.params().set("userID", userID).set("siteID", siteID));
		return privileges;
	}

	/**
	 * @return The privileges of the user over each of the sites.
	 */
	public Map<SiteID, SitePrivileges> getSitePrivileges(UserID userID, Collection<SiteID> siteIDs)
	{
		Map<SiteID, SitePrivileges> privileges = new LinkedHashMap<>();
		for (SiteID siteID : siteIDs)
			privileges.put(siteID, getSitePrivileges(userID, siteID));
		return privileges;
	}

	/**
	 * @return Whether the user holds every one of the privileges over every one of the sites.
	 */
	public boolean hasSitePrivileges(UserID userID, Privilege[] privileges, Set<SiteID> siteIDs)
	{
		for (SitePrivileges sitePrivileges : getSitePrivileges(userID, siteIDs).values())
		{
			for (Privilege privilege : privileges)
			{
				if (!sitePrivileges.hasPrivilege(privilege))
					return false;
			}
		}
		return true;
	}

	/**
	 * @return The privileges of the user over the asset group; none when the user's role does not apply to it.
	 */
	public GroupPrivileges getGroupPrivileges(UserID userID, AssetGroupID assetGroupID)
	{
		GroupPrivileges privileges = new GroupPrivileges(assetGroupID);
		if (isSuperUser(userID.getID()))
			addAll(privileges, false);
		else
			addPrivileges(privileges, getSQL("q_getUserGroupPrivileges"), Parameters.params().set("userID", userID).set("groupID", assetGroupID));
		return privileges;
	}

	/**
	 * @return Whether the user's role applies to every asset group.
	 */
	public boolean hasAllAssetGroupsScope(UserID userID)
	{
		return isSuperUser(userID.getID())
				|| Boolean.TRUE.equals(m_queryExecutor.getBoolean(getSQL("q_getUserAllGroupsScope"), Parameters.params().set("userID", userID)));
	}

	/**
	 * @return The user of the silo, with the name of its role in the silo; {@code null} when the user has no
	 *         access to the silo.
	 */
	public User getSiloUser(UserID userID)
	{
		List<User> users = m_queryExecutor.query(getSQL("q_getSiloUser"), Parameters.params().set("userID", userID), (rs, row) -> {
			User user = new User(rs.getInt("user_id"));
			user.setUserName(rs.getString("login_name"));
			user.setFullName(rs.getString("full_name"));
			user.setEmail(rs.getString("email"));
			user.setDisabled(rs.getBoolean("disabled"));
			user.setAuthSource(rs.getString("auth_source"));
			if (m_siloIDProvider != null)
				user.setRole(m_siloIDProvider.getID(), rs.getString("role_name"));
			return user;
		});
		if (users.isEmpty())
			return null;
		User user = users.get(0);
		boolean superUser = isSuperUser(user.getUserID());
		user.setSuperUser(superUser);
		user.setAdminPriv(superUser);
		return user;
	}

	public boolean hasSiteAccess(int userID, Collection<SiteID> siteIDs)
	{
		return getDissallowedSitesForUser(userID, siteIDs).isEmpty();
	}

	public boolean hasAssetAccess(int userID, Collection<AssetID> assetIDs)
	{
		return getDissallowedAssetsForUser(userID, assetIDs).isEmpty();
	}

	public boolean hasNodeAccess(int userID, Collection<NodeID> nodeIDs)
	{
		return disallowed(userID, nodeIDs, "q_getAccessibleNodeIDs", "nodeIDs").isEmpty();
	}

	public boolean hasScanAccess(UserID userID, Collection<ScanID> scanIDs)
	{
		return getDissallowedScansForUser(userID.getID(), scanIDs).isEmpty();
	}

	/**
	 * @return Those of the scans that the user may see.
	 */
	public Set<ScanID> filterAccessibleScans(int userID, Set<ScanID> scanIDs)
	{
		Set<ScanID> accessible = new HashSet<>(scanIDs);
		accessible.removeAll(getDissallowedScansForUser(userID, scanIDs));
		return accessible;
	}

	/**
	 * @return Those of the sites that the user may not see.
	 */
	public Collection<SiteID> getDissallowedSitesForUser(int userID, Collection<SiteID> siteIDs)
	{
		return disallowed(userID, siteIDs, "q_getAccessibleSiteIDs", "siteIDs");
	}

	/**
	 * @return Those of the asset groups that the user may not see.
	 */
	public Collection<AssetGroupID> getDissallowedAssetGroupsForUser(int userID, Collection<AssetGroupID> assetGroupIDs)
	{
		return disallowed(userID, assetGroupIDs, "q_getAccessibleAssetGroupIDs", "groupIDs");
	}

	/**
	 * @return Those of the assets that the user may not see.
	 */
	public Collection<AssetID> getDissallowedAssetsForUser(int userID, Collection<AssetID> assetIDs)
	{
		return disallowed(userID, assetIDs, "q_getAccessibleAssetIDs", "assetIDs");
	}

	/**
	 * @return Those of the scans that the user may not see.
	 */
	public Collection<ScanID> getDissallowedScansForUser(int userID, Collection<ScanID> scanIDs)
	{
		return disallowed(userID, scanIDs, "q_getAccessibleScanIDs", "scanIDs");
	}

	/**
	 * @param queryName The query that returns, of the IDs in its collection parameter, those that the user may
	 *            see.
	 * @return Those of the IDs that the user may not see; none for a super user.
	 */
	private <T> Collection<T> disallowed(int userID, Collection<T> ids, String queryName, String parameterName)
	{
		List<T> disallowed = new ArrayList<>(ids);
		if (ids.isEmpty() || isSuperUser(userID))
			return new ArrayList<>();
		Set<String> accessible = new HashSet<>(m_queryExecutor.queryForList(getSQL(queryName),
				Parameters.params().set("userID", userID).setCollection(parameterName, ids), String.class));
		disallowed.removeIf(id -> accessible.contains(String.valueOf(id instanceof TypeSafeID ? ((TypeSafeID<?>)id).getID() : id)));
		return disallowed;
	}

	/**
	 * Adds the privileges whose names the query returns.
	 */
	private void addPrivileges(Privileges privileges, String sql, Parameters parameters)
	{
		for (String name : m_queryExecutor.queryForList(sql, parameters, String.class))
			privileges.addPrivilege(Privilege.valueOf(name));
	}

	/**
	 * Adds every privilege of the site scope, or else of the asset group scope.
	 */
	private static void addAll(Privileges privileges, boolean site)
	{
		for (Privilege privilege : Privilege.values())
		{
			if (site ? privilege.isSiteApplicable() : privilege.isAssetGroupApplicable())
				privileges.addPrivilege(privilege);
		}
	}
}
