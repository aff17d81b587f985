/*
 * Resets a user's password from a console line carrying the user name, the new password and its
 * confirmation. A mismatch is rejected before any user lookup. The lookup and the reset then run
 * together in one synchronous global admin task. Any failure is logged and its message is returned
 * as console text.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resets a password for a user.
 */
public class ResetPasswordCommand extends ConsoleCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetPasswordCommand.class);

    private UserService m_userService;

    public ResetPasswordCommand(final UserService userService) {
        // The first group is greedy, so with more than three tokens the extra leading tokens join
        // the user name. For "reset password a b c d", the user is "a b", the password is "c" and
        // the confirmation is "d".
        super("^\\s*reset\\s+password\\s+(?<user>.*)\\s+(?<password>.*)\\s+(?<passwordConfirm>.*)\\s*$",
                "reset password <username> <password> <password-confirm>",
                "Resets the password of a user.",
                false, true);
        m_userService = Contracts.nonNullValue(userService, "user service");
    }

    @Override
    public String execute(final Map<String, String> formalParameters) {

        // The user and the new password.
        final String userName = formalParameters.get("user");
        final String password = formalParameters.get("password");
        final String passwordConfirm = formalParameters.get("passwordConfirm");

        try {
            // Checking the match first means a mismatch never reaches the user service. The thrown
            // exception is handled by the catch below, which returns its message.
            if (!password.equals(passwordConfirm)) {
                throw new UserServiceException("The passwords do not match. Please try again.");
            }

            // The user is fetched and reset inside the same global task, so both calls share one
            // task context.
            new AdminGlobalTask("password-reset", ()-> {
                final AppUser user = m_userService.getUser(userName);
                m_userService.resetAdminUserPassword(user, password);
                return null;
            }).runSynchronously();
            
        } catch (Throwable t) {
            LOGGER.error("An error was encountered resetting the password for user {}.", 
                          userName, t);
            return "An error was encountered resetting the password for user "+userName+".\n\n"+
                   t.getMessage();
        }
        return "Password successfully reset for user "+userName;
    }
}
