package com.belbeno.nexpose.usermanage;

import com.belbeno.credential.FIPSMode;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.spring.security.AuthenticationServicesNotAvailableException;
import com.belbeno.usermanage.BaseLoginModule;
import com.belbeno.usermanage.BasicLoginCallbackHandler;
import com.belbeno.usermanage.ILoginFailureCallback;
import com.belbeno.usermanage.IPrincipal;
import com.belbeno.usermanage.IUserManager;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.security.Principal;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.LockedException;

/**
 * <p>
 * Nexpose default user manager.
 *
 */
public final class UserManager implements IUserManager {
    /**
     * Passed to the unavailable exception while the manager is not accepting requests.
     */
    public static final int AUTHENTICATION_UNAVAILABLE_RETRY_DURATION   = 5000;

    public static final String ADMIN_ROLE_NAME = "nexposeadmin";

    /**
     * <p>
     * The user manager name.
     */
    private String m_name;

    /**
     * <p>
     * The limit after which a user account is considered locked.
     */
    private int m_limit;

    /**
     * <p>
     * Flag on whether user manager is configured.
     */
    private boolean m_configured;

    /**
     * Flag on whether user manager can accept authentication requests.
     */
    private boolean m_acceptingRequests;
    
    /**
     * <p>
     * A book keeper of bad login requests.
     */
    private static LockoutScoreBoard ms_scoreBoard = null;

    /**
     * <p>
     * Constructor
     */
    UserManager() {
        super();
        m_name = "";
        // The same default applies whenever a configured limit is missing, unparsable or not
        // positive.
        m_limit = 4; // default
        m_configured = false;
        m_acceptingRequests = false;
    }

    /**
     * <p>
     * Configure this manager with the properties from a properties set.
     *
     * @param props the properties set.
     */
    public void configure(final Properties props) {
        // Configuration runs once. Later calls are ignored until shutDown clears the flag, so a
        // null props is not rejected then.
        if (m_configured) {
            return;
        }
        if (null == props) {
            throw new IllegalArgumentException("configuration properties for  key store cannot be null");
        }
        try {
            // Values such as "abc", "0" or "-2" all fall back to 4.
            final String limit = props.getProperty("com.belbeno.nexpose.keystore.limit");
            if ((null == limit) || ("".equalsIgnoreCase(limit))) {
                m_limit = 4; // default
            } else {
                m_limit = Integer.parseInt(limit); // munge into an integer
                if (m_limit <= 0) {
                    m_limit = 4; // default
                }
            }
        } catch (NumberFormatException nfe) {
            m_limit = 4; // default
        }
        // A missing or empty name throws before m_configured is set, so init will not start the
        // manager.
        m_name = props.getProperty("com.belbeno.nexpose.keystore.name");
        if ((null == m_name) || ("".equals(m_name))) {
            throw new IllegalArgumentException("keystore name was null");
        }
        m_configured = true;
    }

    /**
     * <p>
     * Setup this user manager to start accepting authentication requests.
     */
    public void init() {
        // Without a completed configure, the manager stays closed and no score board is created.
        if (!m_configured) {
            return;
        }
        // The score board is static and is recreated on every init, so all failure counts reset
        // and every instance shares them.
        ms_scoreBoard = new LockoutScoreBoard();
        m_acceptingRequests = true;
    }

    /**
     * <p>
     * Stop accepting authentication requests.
     */
    public void shutDown() {
        // Clearing m_configured lets configure and init run again later.
        m_acceptingRequests = false; // Stop accepting new logins
        LoggerConstants.AUTH_LOGGER.info("Shutting down user manager...");

        m_configured = false;
    }

    /**
     * <p>
     * Returns the IUserManager name.
     *
     * @return the User Manager name.
     */
    public String getName() {
        return m_name;
    }

    /**
     * <p>
     * Set this IUserManager name.
     *
     * @param managerName the new manager name.
     */
    public void setName(final String managerName) {
        if (null == managerName) {
            m_name = "";
        } else {
            m_name = managerName;
        }
    }

    /**
     * <p>
     * Create a new user.
     *
     * @param userName the new user name.
     * @param password the new user password.
     *
     * @return true if success, false otherwise.
     */
    public boolean create(final String userName, char[] password) {
        return false;
    }

    /**
     * Requires init to have run, since the score board is null before then.
     */
    @Override
    public boolean isAccountLocked(final String userName) {
        return !ms_scoreBoard.check(userName, m_limit);
    }

    @Override
    public void enableLockedOutAccount(final String userName) {
        if ((null == userName) || ("".equalsIgnoreCase(userName))) {
            return;
        }
        ms_scoreBoard.erase(userName);
    }
    
    @Override    
    public Set<String> getLockedAccounts() {
        return ms_scoreBoard.listLockedOutAccounts(m_limit);
    }

    @Override
    public Set<String> getAccountsWithFailedAuthentication() {
        // A limit of 0 lists every tracked account, that is, any account with at least one
        // failure.
        return ms_scoreBoard.listLockedOutAccounts(0);
    }
    
    @Override    
    public int getFailedLoginAttemptCount(final String userName) {
        return ms_scoreBoard.getAccountFailures(userName);
    }

    /**
     * A non-positive limit is replaced by 4; a limit of 0 would make check report every account as
     * locked.
     */
    public void setLoginLockoutLimit(int limit) {
        m_limit = limit;
        if (m_limit <= 0) {
            m_limit = 4; // default
        }
    }

    /**
     * <p>
     * Destroy a user.
     *
     * @param userName the user name to destroy.
     *
     * @return true if user was destroyed.
     */
    public boolean destroy(final String userName) {
        return false;
    }

    /**
     * <p>
     * Modify a user password.
     *
     * @param userName the user name to modify the password for.
     * @param oldPass the old password.
     * @param newPass the new password.
     *
     * @return true if the password was modified, false otherwise.
     */
    public boolean modify(final String userName, char[] oldPass, char[] newPass) {
        return false;
    }

    /**
     * Synchronized, so all authentications run one at a time. The order is: availability, lockout,
     * user lookup, login, optional token, then principal selection. Returns null for an unknown
     * user.
     */
    @Override
    public synchronized Principal authenticate(final String userName, final Object credential, final String token,
            final boolean requireToken, final ILoginFailureCallback failCallback) {
        if (!m_acceptingRequests) {
            LoggerConstants.AUTH_LOGGER
                    .info(LogMessageBuilder.log("Not accepting authentication requests. Access denied.").with(
                            LogContext.context("User ID", userName)));
            throw new AuthenticationServicesNotAvailableException("Authentication services are currently unavailable.", AUTHENTICATION_UNAVAILABLE_RETRY_DURATION);
        }

        // Only char[] credentials are handed to the login modules.
        char[] authenticationCredential = null;
        // Any other credential type leaves the credential null.
        if (credential instanceof char[]) {
            authenticationCredential = (char[]) credential;
        }

        // The lockout check runs before the user lookup, so a locked name is rejected whether or
        // not the user exists.
        if (isAccountLocked(userName)) {
            LoggerConstants.AUTH_LOGGER.info(LogMessageBuilder.log("User has exceeded the failed login attempts limit of {}.").with(
                    LogContext.context("User ID", userName)), m_limit);
            throw new LockedException("The user account is locked.");
        }

        // If the lookup throws, this default is kept and authentication continues.
        String authSourceType = "XML"; // default to the internal login module
        try {
            UserRepository userRepository = NexsharedAvoidUsingMeBeanProvider.getUserRepository();
            AppUser user = userRepository.getUser(userName);
            // An unknown user returns null without touching the failure count.
            if (user == null) {
                return null;
            }
            authSourceType = user.getAuthType();
        } catch (Throwable t) {
            LoggerConstants.AUTH_LOGGER
                    .warn(LogMessageBuilder.log("Unable to determine login module for user, defaulting to {}.")
                            .with(LogContext.context("User ID", userName)), "XML", t);
        }

        final BasicLoginCallbackHandler callbackHandler =
                new BasicLoginCallbackHandler(authSourceType, userName, authenticationCredential) {
                    @Override
                    public void handleError(final String idType, final String reason, final Throwable error) {
                        if (failCallback != null) {
                            failCallback.failed(idType);
                        }
                    }
                };
        LoginContext lc = null;
        try {
            // "nexpose" names the login configuration entry whose modules are used.
            lc = new LoginContext("nexpose", callbackHandler);
        } catch (Throwable t) {
            LoggerConstants.AUTH_LOGGER
                    .warn(LogMessageBuilder.log("Failed to create LoginContext.")
                            .with(LogContext.context("User ID", userName)), t);
            // The finally below does not cover this path, so the handler is cleared here.
            callbackHandler.clear();
            throw new InternalAuthenticationServiceException("Authentication services are not available.");
        }

        try {
            lc.login();
            // The token is checked only after the password login succeeds. A rejected token counts
            // as a failed attempt through the catch below.
            if (requireToken) {
                if (!twoFactorAuth(userName, token)) {
                    throw new BadCredentialsException("Token is not valid.");
                }
            }

            final Iterator<Principal> it = lc.getSubject().getPrincipals().iterator();
            while (it.hasNext()) {
                final Principal p = it.next();
                if (!(p instanceof IPrincipal)) {
                    continue;
                }
                // A successful login resets the failure count.
                ms_scoreBoard.erase(userName);
                final String name = p.getName();
                UserRepository userRepository = NexsharedAvoidUsingMeBeanProvider.getUserRepository();
                if (userRepository != null) {
                    // Last login is recorded under the principal's name, not the entered userName.
                    userRepository.updateUserLastLogin(name, new Date());
                }
                return p;
            }
        } catch (Throwable t) {
            // Every failure, including an invalid token, adds one to the count. With the default
            // limit of 4, the fourth failure locks the account.
            ms_scoreBoard.increment(userName);
            // Token failures keep their own message; all other errors are reported uniformly as
            // invalid credentials.
            if (t instanceof BadCredentialsException) {
                throw (BadCredentialsException)t;
            }
            throw new BadCredentialsException("Credentials are not valid.");
        } finally {
            callbackHandler.clear();
        }

        // No IPrincipal in the subject; this does not count as a failed attempt.
        throw new BadCredentialsException("Credentials are not valid.");
    }

    /**
     * Compute a hashed password using the crypto mode of the current FIPS setting.
     *
     * @param salt passed through to the hash function.
     * @param userID the user id to use.
     * @param credentials the user credentials.
     *
     * @return an array of bytes with the hashed password.
     */
    public static final byte[] phash(long salt, String userID, String credentials) throws LoginException {
        // The result depends on the FIPS crypto mode at the time of the call.
        return BaseLoginModule.phash(salt, userID, credentials, FIPSMode.getCryptoMode());
    }

    /**
     * Compute a hashed password using the crypto mode of the current FIPS setting.
     *
     * @param salt passed through to the hash function.
     * @param userID the user id to use.
     * @param credentials the user credentials.
     *
     * @return an array of bytes with the hashed password.
     */
    public static final byte[] phash(long salt, String userID, char[] credentials) throws LoginException {
        return BaseLoginModule.phash(salt, userID, credentials, FIPSMode.getCryptoMode());
    }

    private boolean twoFactorAuth(String userName, String userInputToken) throws UserServiceException {

        // A null or unparsable token becomes 0 rather than throwing.
        int token = NumberUtils.toInt(userInputToken);
        UserService userService = NexsharedAvoidUsingMeBeanProvider.getUserService();
        String otpPositionalCode = userService.getTwoFactorAuthToken(userService.getUser(userName));
        // A user with no stored secret passes the second factor with any token.
        if(otpPositionalCode != null && !otpPositionalCode.isEmpty()) {
            GoogleAuthenticator gAuth = new GoogleAuthenticator();
            return gAuth.authorize(otpPositionalCode, token);
        } else {
            return true;
        }
    }
}
