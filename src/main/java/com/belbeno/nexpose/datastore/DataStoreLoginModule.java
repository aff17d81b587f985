package com.belbeno.nexpose.datastore;

import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.usermanage.BaseLoginModule;
import com.belbeno.usermanage.IPrincipal;

import java.sql.SQLException;

import javax.security.auth.login.LoginException;

/**
 * Login module that verifies a login against the users stored in the Nexpose datastore.
 * Users with a different authentication type are not handled by this module.
 */
public class DataStoreLoginModule extends BaseLoginModule {
	/**
	 * Name of this login source.
	 */
	public static final String LOGIN_SOURCE = "DataStore";

	private static UserRepository ms_userRepo;

	/**
	 * Initialize DataStoreLoginModule. This must be called after the DataStore is set up.
	 * @throws QueryParseException
	 * @throws SQLException
	 */
	public static void init() throws QueryParseException, SQLException {
		// Must run after DBManager.initialize, because the repository uses the admin DataSource.
		// Until then ms_userRepo is null.
		ms_userRepo = new UserRepository();
		ms_userRepo.setDataSource(DBManager.getAdminDataSource());
	}

	@Override
	public String getLoginModuleType() {
		return LOGIN_SOURCE;
	}

	@Override
	protected boolean login(IPrincipal p_identity, char[] p_password) throws LoginException {
		String username = p_identity.getName();
		AppUser user = ms_userRepo.getUser(username);
		// A user with another auth type returns false instead of throwing, so this module does not
		// decide their login.
		if (!LOGIN_SOURCE.equals(user.getAuthType())) {
			return false;
		}

		long salt = ms_userRepo.getUserSalt(user.getID());
		// -1 marks a user with no stored salt.
		if (salt == -1L) {
			throw new LoginException("User entry missing salt.");
		}

		byte[] hashedPw = phash(salt, username, p_password);
		if (ms_userRepo.authenticateUser(user.getID(), hashedPw)) {
			return true;
		} else {
			// A wrong password throws, unlike the auth-type mismatch above, which only returns
			// false.
			throw new LoginException("Login failed.");
		}
	}
}
