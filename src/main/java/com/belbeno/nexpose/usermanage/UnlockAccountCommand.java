/*
 * Console command that clears the failed-login count for a named account, so the lockout check
 * passes again. It refuses disabled or unknown accounts and does its work inside a synchronously
 * run admin-global task.
 */
package com.belbeno.nexpose.usermanage;

import com.google.common.base.Strings;
import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.usermanage.IUserManager;

import java.util.Map;

public class UnlockAccountCommand extends ConsoleCommand {

   private final IUserManager m_userManager;
   private final UserService  m_userService;

   public UnlockAccountCommand(final IUserManager userManager, final UserService userService) {
      // The named group account is the key that execute reads from params.
      super("^\\s*unlock\\s*account\\s*(?<account>.*)\\s*$", "unlock account <name>",
            "Unlock the user account named in the command.");

      m_userManager = Contracts.nonNullValue(userManager, "user manager");
      m_userService = Contracts.nonNullValue(userService, "user service");
   }

   @Override
   public String execute(final Map<String, String> params) throws CommandExecutionException {
      final String accountName = params.get("account");
      // A bare "unlock account" leaves the group empty, so the usage message is returned without
      // any lookup.
      if (Strings.isNullOrEmpty(accountName)) {
         return "The account name must be specified.";
      }

      // Any failure inside the task, including one from the unlock itself, is rethrown wrapped
      // together with the account name.
      try {
         return (String) new AdminGlobalTask("unlock-account", () -> {
            try {
               if (m_userService.getUser(accountName).isDisabled()) {
                  return "Account is disabled: " + accountName + ".";
               }
            } catch (UserServiceException e) {
               return "Unknown account: " + accountName + ".";
            }
            // Unlocking an account with no recorded failures changes nothing, since erasing a
            // missing entry is a no-op.
            m_userManager.enableLockedOutAccount(accountName);
            return "Unlocked account: " + accountName + ".";
         }).runSynchronously();
      } catch (Throwable t) {
         throw new CommandExecutionException("Error while unlocking account " + accountName, t);
      }
   }
}
