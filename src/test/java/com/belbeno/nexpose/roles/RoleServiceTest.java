package com.belbeno.nexpose.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Roles and their privileges, kept with the shipped schema, its built-in roles and users.xml.
 */
class RoleServiceTest
{
	/**
	 * A custom role is stored with its privileges beside the built-in ones, found by name, listed among
	 * the custom roles, changed and removed; the global administrator holds every privilege.
	 */
	@Test
	void createsUpdatesAndRemovesACustomRole() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("role_service_test"))
		{
			RoleService roles = new RoleService();
			roles.setRoleRepository(new RoleRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml")));
			assertTrue(roles.getRole(BuiltInRole.GLOBAL_ADMIN_NAME).getPrivileges().stream()
				.anyMatch(scoped -> scoped.hasPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)));

			Role role = new Role(new RoleName("auditor"));
			role.setFullName("Auditor");
			role.addSitePrivilege(Privilege.SITE_VIEW);
			roles.createRole(role);
			Role stored = roles.getRole(new RoleName("auditor"));
			assertEquals(role.getID(), stored.getID());
			assertTrue(stored.getPrivileges().stream().anyMatch(scoped -> scoped.hasPrivilege(Privilege.SITE_VIEW)));
			assertEquals("auditor", roles.getCustomRoles(new PageCriteria(10, 0)).getRecords().stream()
				.map(r -> r.getRoleName().getID()).collect(Collectors.joining(",")));
			assertTrue(roles.getRoles().stream().anyMatch(r -> r.getID().equals(role.getID())));

			stored.setFullName("Site auditor");
			stored.addGlobalPrivilege(Privilege.GLOBAL_MANAGE_REPORTS);
			roles.updateRole(stored);
			Role updated = roles.getRole(role.getID());
			assertEquals("Site auditor", updated.getFullName());
			assertTrue(updated.getPrivileges().stream().anyMatch(scoped -> scoped.hasPrivilege(Privilege.GLOBAL_MANAGE_REPORTS)));

			assertFalse(roles.removeRole(updated, MultiTenancyScope.GLOBAL));
			assertTrue(roles.getRole(role.getID()).getPrivileges().stream().anyMatch(scoped -> scoped.hasPrivilege(Privilege.SITE_VIEW)));
			assertTrue(roles.removeRole(updated, MultiTenancyScope.SILO));
			assertNull(roles.getRole(new RoleName("auditor")));
		}
	}
}
