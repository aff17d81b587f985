package com.belbeno.usermanage;

import java.security.Principal;
import java.util.Set;

/**
 * Authenticates users through the configured authentication sources, and locks out the accounts
 * that fail too often.
 */
public interface IUserManager
{
   void init();

   /**
    * @return the principal of the user, or null if the user is not known: an {@link IPrincipal} of the
    * authentication source that logged the user in, typed as the caller takes it.
    */
   <P extends Principal> P authenticate(String userName, Object credential, String token, boolean requireToken, ILoginFailureCallback failCallback);

   boolean isAccountLocked(String userName);

   void enableLockedOutAccount(String userName);

   Set<String> getLockedAccounts();

   Set<String> getAccountsWithFailedAuthentication();

   int getFailedLoginAttemptCount(String userName);
}
