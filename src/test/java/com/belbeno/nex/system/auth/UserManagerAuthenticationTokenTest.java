package com.belbeno.nex.system.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.container.GrantedAuthorities;
import com.belbeno.usermanage.BaseRole;
import com.belbeno.usermanage.PrincipalUser;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The console's pages under /admin/global need the administrators' authority: a user whom the user
 * manager gives the administrators' role has it, another user has not.
 */
class UserManagerAuthenticationTokenTest
{
	@Test
	void theAdministratorsRoleGrantsTheAdministrationAuthority()
	{
		PrincipalUser administrator = new PrincipalUser("nxadmin");
		administrator.addRole(new BaseRole("nexposeadmin"));

		assertTrue(new UserManagerAuthenticationToken(administrator, null, null, Collections.singleton(GrantedAuthorities.SECURITY_CONSOLE_AUTHORITY))
				.getAuthorities().contains(GrantedAuthorities.ADMIN_AUTHORITY));
		assertFalse(new UserManagerAuthenticationToken(new PrincipalUser("jdoe"), null, null, Collections.singleton(GrantedAuthorities.SECURITY_CONSOLE_AUTHORITY))
				.getAuthorities().contains(GrantedAuthorities.ADMIN_AUTHORITY));
	}
}
