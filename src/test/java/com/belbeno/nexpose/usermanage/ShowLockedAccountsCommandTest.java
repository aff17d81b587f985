package com.belbeno.nexpose.usermanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.usermanage.ILoginFailureCallback;
import com.belbeno.usermanage.IUserManager;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The "show locked accounts" console command over the user manager's lockout records.
 */
class ShowLockedAccountsCommandTest
{
	/** Lockout records of a user manager: failures by account, and the locked accounts. */
	private static IUserManager userManager(Map<String, Integer> failures, Set<String> locked)
	{
		return new IUserManager()
		{
			@Override
			public void init()
			{
			}

			@Override
			public <P extends Principal> P authenticate(String userName, Object credential, String token, boolean requireToken,
					ILoginFailureCallback failCallback)
			{
				return null;
			}

			@Override
			public boolean isAccountLocked(String userName)
			{
				return locked.contains(userName);
			}

			@Override
			public void enableLockedOutAccount(String userName)
			{
				locked.remove(userName);
			}

			@Override
			public Set<String> getLockedAccounts()
			{
				return new HashSet<>(locked);
			}

			@Override
			public Set<String> getAccountsWithFailedAuthentication()
			{
				return new HashSet<>(failures.keySet());
			}

			@Override
			public int getFailedLoginAttemptCount(String userName)
			{
				return failures.get(userName);
			}
		};
	}

	@Test
	void listsLockedAccountsAndFailureCountsSortedByName() throws Exception
	{
		Map<String, Integer> failures = new HashMap<>();
		failures.put("Bob", 5);
		failures.put("alice", 2);
		failures.put("carol", 4);
		Set<String> locked = new HashSet<>();
		locked.add("carol");
		locked.add("Bob");

		ShowLockedAccountsCommand command = new ShowLockedAccountsCommand(userManager(failures, locked));
		Map<String, String> params = command.match("show locked accounts");
		assertNotNull(params);
		String nl = System.lineSeparator();
		assertEquals("\nLocked accounts: 2\n"
				+ "+----------------------+" + nl
				+ "| Account              |" + nl
				+ "+----------------------+" + nl
				+ "| Bob                  | " + nl
				+ "| carol                | " + nl
				+ "+----------------------+" + nl
				+ "\nAcounts with failed login: 3\n"
				+ "+----------------------+----------+" + nl
				+ "| Account              | Failures |" + nl
				+ "+----------------------+----------+" + nl
				+ "| alice                |        2 |" + nl
				+ "| Bob                  |        5 |" + nl
				+ "| carol                |        4 |" + nl
				+ "+----------------------+----------+" + nl, command.execute(params));
	}

	@Test
	void printsOnlyTheCountsWhenNoAccountFailed() throws Exception
	{
		ShowLockedAccountsCommand command = new ShowLockedAccountsCommand(userManager(new HashMap<>(), new HashSet<>()));
		assertEquals("\nLocked accounts: 0\n\nAcounts with failed login: 0\n", command.execute(command.match("showlockedaccounts")));
		assertNull(command.match("show locked account"));
	}
}
