/*
 * Handles a role update request. The request's role element is converted to a Role by a
 * RoleAssembler and passed to the role service's updateRole. The reply is a response that echoes
 * the request's sync ID. If conversion or the update throws, the exception propagates and no
 * response is built.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.roles.service.RoleServiceException;

import java.io.IOException;

import javax.servlet.http.HttpSession;

public class RoleUpdateHandler extends Handler<RoleUpdateRequest, RoleUpdateResponse> {

    public RoleUpdateHandler() {
        super(RoleUpdateRequest.class, RoleUpdateResponse.class);
    }

    @Override
    public RoleUpdateResponse handle(RoleUpdateRequest request, HttpSession session) throws IOException, RoleServiceException {
        Role role = getRoleAssembler().convertToRole(request.getRoleIDType());
        NexsharedAvoidUsingMeBeanProvider.getRoleService().updateRole(role);
        return new RoleUpdateResponse(request.getSyncID());
    }

    /**
     * Protected factory, so a subclass can supply a different assembler; a new one is made on each
     * call.
     */
    protected RoleAssembler getRoleAssembler() {
        return new RoleAssembler();
    }
}
