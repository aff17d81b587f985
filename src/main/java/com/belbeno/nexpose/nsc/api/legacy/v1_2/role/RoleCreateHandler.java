/*
 * Handles a role-creation request by converting the request's role into a domain Role without an
 * ID and asking the role service to create it. It answers with the request's sync ID and the new
 * role's ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.roles.service.RoleServiceException;

import java.io.IOException;

import javax.servlet.http.HttpSession;

public class RoleCreateHandler extends Handler<RoleCreateRequest, RoleCreateResponse> {

	public RoleCreateHandler() {
		super(RoleCreateRequest.class, RoleCreateResponse.class);
	}

	@Override
	public RoleCreateResponse handle(RoleCreateRequest request, HttpSession session) throws IOException, RoleServiceException {
		Role role = this.getRoleAssembler().convertToRole(request.getRoleType());
		RoleID id = NexsharedAvoidUsingMeBeanProvider.getRoleService().createRole(role);
		return new RoleCreateResponse(request.getSyncID(), (Integer)id.getID());
	}
	
	/**
	 * Returns a new assembler on each call; a subclass can override this to supply a different
	 * one.
	 */
	protected RoleAssembler getRoleAssembler() {
		return new RoleAssembler();
	}
}
