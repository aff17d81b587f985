/*
 * Console command that prints two text tables from the user manager. The first lists accounts at
 * or over the lockout limit, and the second lists every account with a recorded failed login and
 * its count. Both lists are sorted case-insensitively before printing.
 */
package com.belbeno.nexpose.usermanage;

import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Collections;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.usermanage.IUserManager;

import java.util.List;
import java.util.Map;

public class ShowLockedAccountsCommand extends ConsoleCommand {

    private final IUserManager m_userManager;
    
    public ShowLockedAccountsCommand(final IUserManager userManager) {
        // Whitespace between words is optional and leading or trailing spaces are ignored, so both
        // "show locked accounts" and "showlockedaccounts" match.
        super("^\\s*show\\s*locked\\s*accounts\\s*$", 
              "show locked accounts",
              "List all current user accounts that have been locked out by the Security Console.");

        m_userManager = Contracts.nonNullValue(userManager, "user manager");
    }

    @Override
    public String execute(final Map<String, String> params) throws CommandExecutionException {
        final List<String> lockedAccounts = Collections.listOfAll(m_userManager.getLockedAccounts());
        java.util.Collections.sort(lockedAccounts, String.CASE_INSENSITIVE_ORDER);
        final StringBuilder result = new StringBuilder();

        result.append("\nLocked accounts: " + lockedAccounts.size() + "\n");
        if (!lockedAccounts.isEmpty()) {
            result.append(String.format("+----------------------+%n"));
            result.append(String.format("| Account              |%n"));
            result.append(String.format("+----------------------+%n"));
            for (String account : lockedAccounts) {
                // %-20s left-aligns names and pads them to 20 characters. Longer names are not
                // truncated and push the right border out of line.
                result.append(String.format("| %-20s | %n", account));
            }
            result.append(String.format("+----------------------+%n"));
        }

        // Through UserManager this is every account with a nonzero failure count, so locked
        // accounts appear here too.
        final List<String> failedAccounts = Collections.listOfAll(m_userManager.getAccountsWithFailedAuthentication());
        java.util.Collections.sort(failedAccounts, String.CASE_INSENSITIVE_ORDER);
        result.append("\nAcounts with failed login: " + failedAccounts.size() + "\n");
        if (!failedAccounts.isEmpty()) {
            result.append(String.format("+----------------------+----------+%n"));
            result.append(String.format("| Account              | Failures |%n"));
            result.append(String.format("+----------------------+----------+%n"));
            for (String account : failedAccounts) {
                // Each count is read separately for its row, so it reflects the score board at
                // that moment rather than when the list was taken.
                result.append(
                        String.format("| %-20s | %8s |%n", account, m_userManager.getFailedLoginAttemptCount(account)));
            }
            result.append(String.format("+----------------------+----------+%n"));
        }

        return result.toString();
    }
}
