/*
 * Removes one user, chosen by exactly one of a positive user ID or a non-blank user name from the
 * request, and returns a response that carries only the request's sync ID. Validation failures
 * surface as IllegalArgumentException, while a UserServiceException from the service is rethrown
 * as Api12Exception with the same message.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.util.NumberUtils;

import javax.servlet.http.HttpSession;

/**
 * Deletes a multi-tenant user.
 */
public class MultiTenantUserDeleteHandler
    extends MultiTenantUserServiceHandler<MultiTenantUserDeleteRequest, MultiTenantUserDeleteResponse>
{
    /**
     * Constructs the handler.
     */
    public MultiTenantUserDeleteHandler()
    {
        super(MultiTenantUserDeleteRequest.class, MultiTenantUserDeleteResponse.class);
    }

    /**
     * {@inheritDoc}
     * @throws Api12Exception
     *     If the operation was unsuccessful.
     */
    @Override
    public MultiTenantUserDeleteResponse handle(final MultiTenantUserDeleteRequest request, final HttpSession session) throws Api12Exception
    {
        // Validate the user ID and/or name.

        Integer userID = request.getUserID();
        // A missing ID becomes -1, so the checks below get a number instead of null.
        if (userID == null) userID = -1;

        String userName = request.getUserName();

        // Names are trimmed for these tests, so a null ID with the name "  " fails here.
        if (!NumberUtils.isPositive(userID) && (userName == null || userName.trim().isEmpty()))
            throw new IllegalArgumentException("Either the user ID or the user name must be specified.");

        if (NumberUtils.isPositive(userID) && userName != null && !userName.trim().isEmpty())
            throw new IllegalArgumentException("Both the user ID and the user name cannot be specified.");

        // Remove the user.

        try
        {
            final UserService userService = NexsharedAvoidUsingMeBeanProvider.getUserService();

            // The name wins whenever it is non-blank, and after the checks above that means no
            // positive ID was given; the name is passed untrimmed.
            if (userName != null && !userName.trim().isEmpty())
                userService.removeUser(userName);
            else
                userService.removeUser(new UserID(userID));
        }
        catch (final UserServiceException e)
        {
            // Only the message is carried over; the original exception is not attached as a cause.
            throw new Api12Exception(e.getMessage());
        }

        return new MultiTenantUserDeleteResponse(request.getSyncID());
    }
}
