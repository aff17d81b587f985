/*
 * Lists the user summaries returned by the user service. They pass through
 * MultiTenantUserAssembler.convert into a new MultiTenantUserSummaries wrapper, which goes into
 * the response with the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;

import javax.servlet.http.HttpSession;

/**
 * Lists all multi-tenant users.
 */
public class MultiTenantUserListingHandler
    extends MultiTenantUserServiceHandler<MultiTenantUserListingRequest, MultiTenantUserListingResponse>
{
    /**
     * Constructs the handler.
     */
    public MultiTenantUserListingHandler()
    {
        super(MultiTenantUserListingRequest.class, MultiTenantUserListingResponse.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MultiTenantUserListingResponse handle(final MultiTenantUserListingRequest request, final HttpSession session) throws Api12Exception
    {
        final MultiTenantUserSummaries mtUserSummaries = new MultiTenantUserSummaries();

        // The setter rejects null, so a null conversion result ends in IllegalArgumentException,
        // and no service exception is caught here.
        mtUserSummaries.setMultiTenantUserSummaries(MultiTenantUserAssembler.convert(NexsharedAvoidUsingMeBeanProvider.getUserService().getUserSummaries()));

        return new MultiTenantUserListingResponse(request.getSyncID(), mtUserSummaries);
    }
}
