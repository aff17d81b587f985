package com.belbeno.nex.domain.privilege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What a user may do on which sites of a silo, as the shipped schema's views and users.xml work it out
 * from the user's role and the sites that it applies to.
 */
class UserPrivilegeRepositoryTest
{
	private static UserID createUser(UserRepository users, String name, Role role, SiloAccessConfig access)
	{
		AppUser user = new AppUser();
		user.setLoginName(name);
		user.setRole(role);
		return users.createUser(user, List.of(access));
	}

	/**
	 * A role applies to the sites that the user was given, and to a site added later until it is taken
	 * away; a global administrator holds every privilege on every site.
	 */
	@Test
	void rolesApplyToTheSitesOfTheUser() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("nxsilo_user_privilege_test"))
		{
			schema.execute("INSERT INTO silos (silo_id, silo_name) VALUES ('user_privilege_test', 'privileges');"
				+ "INSERT INTO sites (site_id, site_name) VALUES (1, 'lab'), (2, 'office')");
			SiloID silo = new SiloID("user_privilege_test");
			UserRepository users = new UserRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml"));
			RoleRepository roles = new RoleRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml"));
			UserPrivilegeRepository privileges = new UserPrivilegeRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("users.xml")).setSiloIDProvider(() -> silo);

			Role scanner = new Role(new RoleName("scanner"));
			scanner.addSitePrivilege(Privilege.SITE_VIEW);
			scanner.addSitePrivilege(Privilege.SITE_SCAN);
			scanner.setID(roles.createRole(scanner));
			SiloAccessConfig labOnly = new SiloAccessConfig(silo, scanner);
			labOnly.addSite(1);
			int user = createUser(users, "jdoe", scanner, labOnly).getID();
			Role admin = roles.getRole(roles.getRoleID(BuiltInRole.GLOBAL_ADMIN_NAME));
			int superUser = createUser(users, "root", admin, new SiloAccessConfig(silo, admin)).getID();

			assertTrue(privileges.hasPrivilege(user, Privilege.SITE_SCAN, PrivilegeScope.SITE, 1));
			assertFalse(privileges.hasPrivilege(user, Privilege.SITE_SCAN, PrivilegeScope.SITE, 2));
			assertFalse(privileges.hasPrivilege(user, Privilege.GLOBAL_MANAGE_SITES, PrivilegeScope.GLOBAL, 0));
			assertEquals(List.of(new SiteID(2)), List.copyOf(privileges.getDissallowedSitesForUser(user, List.of(new SiteID(1), new SiteID(2)))));

			privileges.addUserObjectAccess(new UserID(user), 2, PrivilegeScope.SITE.getID());
			assertTrue(privileges.hasSiteAccess(user, List.of(new SiteID(1), new SiteID(2))));
			assertTrue(privileges.hasPrivilege(user, Privilege.SITE_VIEW, PrivilegeScope.SITE, 2));
			privileges.removeUserObjectAccess(new UserID(user), 2, PrivilegeScope.SITE.getID());
			assertFalse(privileges.hasSiteAccess(user, List.of(new SiteID(2))));

			assertTrue(privileges.isSuperUser(superUser));
			assertTrue(privileges.hasSiteAccess(superUser, List.of(new SiteID(1), new SiteID(2))));
			assertTrue(privileges.hasPrivilege(superUser, Privilege.SITE_PURGE_ASSET_DATA, PrivilegeScope.SITE, 2));
		}
	}
}
