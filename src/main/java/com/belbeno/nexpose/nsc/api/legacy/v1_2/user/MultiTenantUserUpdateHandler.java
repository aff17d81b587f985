/*
 * Updates a stored user from the MultiTenantUserConfig element of the request. It checks that the
 * config, user name and full name are present, then converts the config into a User using the
 * authenticator repository and derives an AppUser from it. The AppUser, the User's password and
 * its silo access go to the user service. A UserServiceException becomes Api12Exception with the
 * same message, and the response echoes the sync ID and the config's user ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.tenant.UserServiceException;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

/**
 * Updates a multi-tenant user.
 */
public class MultiTenantUserUpdateHandler
    extends MultiTenantUserServiceHandler<MultiTenantUserUpdateRequest, MultiTenantUserUpdateResponse>
{
    /**
     * Constructs the handler.
     */
    public MultiTenantUserUpdateHandler()
    {
        super(MultiTenantUserUpdateRequest.class, MultiTenantUserUpdateResponse.class);
    }

    /**
     * {@inheritDoc}
     * @throws Api12Exception
     *     If the operation was unsuccessful.
     */
    @Override
    public MultiTenantUserUpdateResponse handle(final MultiTenantUserUpdateRequest request, final HttpSession session) throws Api12Exception
    {
        final MultiTenantUserUpdateConfig multiTenantUserUpdateConfig = request.getMultiTenantUserUpdateConfig();

        // The request setter refuses null, but the field stays null when the element is never set,
        // so it is checked here.
        if (multiTenantUserUpdateConfig == null)
            throw new IllegalArgumentException("The multi-tenant user configuration must be specified.");

        // Validate the update parameters.
        final int userID = multiTenantUserUpdateConfig.getUserID();

        final String userName = multiTenantUserUpdateConfig.getUserName();

        // There is no trimming, so a name made of spaces passes.
        if (userName == null || userName.isEmpty())
            throw new IllegalArgumentException("The user name must be specified.");

        final String fullName = multiTenantUserUpdateConfig.getFullName();

        if (fullName == null || fullName.isEmpty())
            throw new IllegalArgumentException("The user full name must be specified.");

        // Update the multi-tenant user.
        try {
            final User storeUser = MultiTenantUserAssembler.convert(multiTenantUserUpdateConfig, NexsharedAvoidUsingMeBeanProvider.getAuthenticatorRepository());

            final AppUser appUser = storeUser.toAppUser();

            // The silo access collection is copied into a new ArrayList before the call.
            NexsharedAvoidUsingMeBeanProvider.getUserService().updateUser(appUser, storeUser.getPassword(), new ArrayList<>(storeUser.getSiloAccess()));
        }
        catch (final UserServiceException e)
        {
            throw new Api12Exception(e.getMessage());
        }

        // The ID comes from the config, not the service, and is never range-checked, so 0 or a
        // negative value is echoed as given.
        return new MultiTenantUserUpdateResponse(request.getSyncID(), userID);
    }
}
