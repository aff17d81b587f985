package com.belbeno.nexpose.nsc.api.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nexpose.testdb.ScratchSchema;

import org.junit.jupiter.api.Test;
import org.springframework.hateoas.Link;

/**
 * The built-in roles of the shipped schema, as /api/3/roles shows them.
 */
class RoleResourceTest
{
	/**
	 * The global administrator reads back with every privilege that a role resource names.
	 */
	@Test
	void showsThePrivilegesOfTheGlobalAdministrator() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("role_resource_test"))
		{
			Role role = new RoleRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml"))
				.getRole(BuiltInRole.GLOBAL_ADMIN_ROLE_ID);
			RoleResource resource = new RoleResource(role, shown -> new Link("https://console/api/3/roles/1"), null);
			assertEquals(PrivilegeResource.values().length, resource.getPrivileges().size());
		}
	}
}
