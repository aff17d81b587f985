/*
 * Looks up a role by the name in a RoleDetailsRequest and turns it into a RoleIDType with a
 * RoleAssembler. The result goes into a RoleDetailsResponse tagged with the request's sync ID. The
 * request's scope is not consulted.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.roles.RoleService;

import javax.servlet.http.HttpSession;

/**
 * Handles a roleDetailsRequest that retrieves the details for a role
 * 
 * {@link RoleDetailsRequest}
 */
public class RoleDetailsHandler extends Handler<RoleDetailsRequest, RoleDetailsResponse>
{
	public RoleDetailsHandler()
	{
		super(RoleDetailsRequest.class, RoleDetailsResponse.class);
	}

	@Override
	public RoleDetailsResponse handle(RoleDetailsRequest request, HttpSession session)
	{
		RoleNameType roleIdentifier = request.getRole();
		RoleService roleService = NexsharedAvoidUsingMeBeanProvider.getRoleService();
		// The lookup result goes to the assembler without a null check, so a missing name is
		// handled however getRoleDTO handles null.
		Role role = roleService.getRole(new RoleName(roleIdentifier.getName()));
		RoleDetailsResponse response = new RoleDetailsResponse(request.getSyncID());
		response.setRoleIDType(getRoleAssembler().getRoleDTO(role));
		return response;
	}

	/**
	 * A fresh assembler is made per call; subclasses can override this to supply a different one.
	 */
	protected RoleAssembler getRoleAssembler()
	{
		return new RoleAssembler();
	}

}
