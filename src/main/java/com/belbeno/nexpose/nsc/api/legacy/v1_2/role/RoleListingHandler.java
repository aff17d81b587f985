/*
 * Lists every role known to the role service as a RoleSummary and returns them all in one
 * RoleListingResponse with the request's sync ID. The list order follows the iteration order of
 * the set the service returns.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

public class RoleListingHandler extends Handler<RoleListingRequest, RoleListingResponse>
{
	public RoleListingHandler()
	{
		super(RoleListingRequest.class, RoleListingResponse.class);
	}

    @Override
    public RoleListingResponse handle(RoleListingRequest request, HttpSession session)
        throws IOException
    {
        List<RoleSummary> categories = new ArrayList<RoleSummary>();
        // The cast through the raw Set is unchecked; an element that is not a Role would fail with
        // ClassCastException at the loop variable.
        for (Role role : (Set<Role>) (Set) NexsharedAvoidUsingMeBeanProvider.getRoleService().getRoles())
        {
			// The system scope is turned into the API-layer scope by its string form, the reverse
			// of RoleDeleteHandler. The RoleSummary constructor validates every value, so a role
			// with a null description, blank name, negative ID or null scope throws and aborts the
			// whole listing.
			RoleSummary summary = new RoleSummary(((Integer) role.getID().getID()).intValue(),(String) role.getRoleName().getID(),role.getEnabled(),role.getDescription(),
					role.getFullName(),MultiTenancyScope.getMultiTenancyScope(role.getRoleScope().toString()));
			categories.add(summary);
        }
		return new RoleListingResponse(request.getSyncID(), categories);
    }
}
