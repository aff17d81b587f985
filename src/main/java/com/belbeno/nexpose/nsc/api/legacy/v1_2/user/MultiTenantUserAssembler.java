package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.auth.AuthenticationSourceID;
import com.belbeno.nex.system.auth.AuthenticatorRepository;
import com.belbeno.nex.system.user.AppUserSummary;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.usermanage.IUserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts between the multi-tenant user elements of the XML API 1.2 and the stored users.
 */
public final class MultiTenantUserAssembler
{
    private MultiTenantUserAssembler()
    {
    }

    /**
     * @return a summary of each user, locked when the console's user manager has locked the
     * user's account out.
     */
    public static Collection<MultiTenantUserSummary> convert(Collection<AppUserSummary> userSummaries)
    {
        final IUserManager userManager = NSC.getWebManager().getUserManager();
        final List<MultiTenantUserSummary> summaries = new ArrayList<>();
        for (AppUserSummary userSummary : userSummaries)
        {
            MultiTenantUserSummary summary = new MultiTenantUserSummary(userSummary.getUserID().getID(),
                userSummary.getAuthName(), userSummary.getAuthModule(), userSummary.getLoginName(),
                userSummary.getFullName(), userSummary.isSuperUser(), !userSummary.isDisabled(),
                userManager.isAccountLocked(userSummary.getLoginName()), userSummary.getSiloCount());
            summary.setEmail(userSummary.getEmail());
            summaries.add(summary);
        }
        return summaries;
    }

    /**
     * @return the user to store for the update configuration, with its authentication source and
     * silo access.
     */
    public static User convert(MultiTenantUserUpdateConfig config, AuthenticatorRepository authenticatorRepository)
    {
        final AuthenticationSource authenticator = authenticatorRepository.getAuthenticator(new AuthenticationSourceID(config.getAuthSrcID()));
        if (authenticator == null)
            throw new IllegalArgumentException("The authentication source " + config.getAuthSrcID() + " does not exist.");

        final User user = new User(config.getUserID());
        user.setUserName(config.getUserName());
        user.setFullName(config.getFullName());
        user.setEmail(config.getEmail());
        user.setSuperUser(config.isSuperuser());
        user.setDisabled(!config.isEnabled());
        user.setPassword(config.getPassword());
        user.setAuthenticator(authenticator);
        user.setAuthSource(authenticator.getAuthenticatorName());
        final Set<SiloID> siloAccess = new HashSet<>();
        for (String siloID : config.getSiloAccess())
            siloAccess.add(new SiloID(siloID));
        user.setSiloAccess(siloAccess);
        user.setSiloCount(siloAccess.size());
        return user;
    }
}
