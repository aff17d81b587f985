package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.MultitenantUserResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiloAccessConfigResource;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A multi-tenant user posted to the 2.0 API, as the user and the silo accesses that the user service stores.
 */
class MultitenantUserResourceAssemblerTest
{
	/**
	 * The silo access holds the role of the name that was asked for, with its ID, which its row stores.
	 */
	@Test
	void givesTheSiloAccessTheRoleAskedFor()
	{
		SiloAccessConfigResource access = new SiloAccessConfigResource();
		access.setSiloID(new SiloID("default"));
		access.setRoleName(BuiltInRole.SECURITY_MANAGER_NAME);
		access.setAllSites(true);
		access.setDefaultSilo(true);
		MultitenantUserResource resource = new MultitenantUserResource();
		resource.setUserName("alice");
		resource.setSiloAccesses(Collections.singletonList(access));

		Pair<AppUser, List<SiloAccessConfig>> user = new MultitenantUserResourceAssembler().toUser(resource);
		SiloAccessConfig stored = user.getB().get(0);
		assertEquals(BuiltInRole.SECURITY_MANAGER_ROLE_ID, stored.getRole().getID());
		assertEquals(BuiltInRole.SECURITY_MANAGER_NAME, stored.getRoleName());
		assertEquals(new SiloID("default"), user.getA().getDefaultSiloID());
	}
}
