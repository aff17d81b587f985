/*
 * Deletes the role named in a RoleDeleteRequest and answers with a RoleDeleteResponse that echoes
 * the request's sync ID. The role is found by name alone, and the request's scope is passed only
 * to the removal call. If no role has that name, or the service reports that removal failed, a
 * RuntimeException is thrown and no response is built.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.roles.RoleService;

import javax.servlet.http.HttpSession;

public class RoleDeleteHandler extends Handler<RoleDeleteRequest, RoleDeleteResponse>
{
	public RoleDeleteHandler()
	{
		super(RoleDeleteRequest.class, RoleDeleteResponse.class);
	}

	@Override
	public RoleDeleteResponse handle(RoleDeleteRequest request, HttpSession session)
	{
		// If the request had no Role element, getRole returns null and the next line throws
		// NullPointerException.
		RoleNameType role = request.getRole();
		String roleName = role.getName();
		// The scope is carried across by its string form, converting the API-layer scope (SILO
		// unless the request set one) into the system-level scope that removeRole expects.
		com.belbeno.nex.system.silo.MultiTenancyScope scope = com.belbeno.nex.system.silo.MultiTenancyScope.getMultiTenancyScope(role.getScope().toString());
		RoleService roleService = NexsharedAvoidUsingMeBeanProvider.getRoleService();
		Role roleToDelete = roleService.getRole(new RoleName(roleName));
		
		// Short-circuiting means removeRole is never called for an unknown name, and both failure
		// cases end in the same exception.
		if(roleToDelete != null && roleService.removeRole(roleToDelete, scope))
		{
			return new RoleDeleteResponse(request.getSyncID());
		}
		else
		{
			throw new RuntimeException("Role name " + roleName + " cannot be not deleted, please verify that it exists");
		}
	}
}
