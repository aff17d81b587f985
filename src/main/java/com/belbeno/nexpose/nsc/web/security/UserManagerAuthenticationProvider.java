package com.belbeno.nexpose.nsc.web.security;

import com.belbeno.lang.Collections;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.auth.UserManagerAuthenticationToken;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.PasswordPolicyService;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.nexpose.password.PasswordExpirationTime;
import com.belbeno.nexpose.usermanage.AmbiguousLoginException;
import com.belbeno.nexpose.usermanage.AuthenticationDetails;
import com.belbeno.usermanage.BaseRole;
import com.belbeno.usermanage.ILoginFailureCallback;
import com.belbeno.usermanage.IPrincipal;
import com.belbeno.usermanage.IRole;
import com.belbeno.usermanage.IUserManager;
import com.belbeno.usermanage.LoginScope;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

import static com.belbeno.contracts.Contracts.nonNullValue;
import static com.belbeno.log.LoggerConstants.AUTH_LOGGER;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.logging.LogContext.context;
import static com.belbeno.logging.LogMessageBuilder.log;
import static com.belbeno.multitenant.silo.SiloID.DEFAULT_SILO_ID;
import static com.belbeno.multitenant.user.MaintenanceUserID.MAINTENANCE_USER_ID;
import static com.belbeno.nex.container.GrantedAuthorities.ADMIN_AUTHORITY;
import static com.belbeno.nex.container.GrantedAuthorities.CONTROLS_INSIGHT_AUTHORITY;
import static com.belbeno.nex.container.GrantedAuthorities.ESO_AUTHORITY;
import static com.belbeno.nex.container.GrantedAuthorities.SECURITY_CONSOLE_AUTHORITY;
import static com.belbeno.nex.system.rbac.role.BuiltInRole.CI_ONLY_ROLE_NAME;

/**
 * Spring based Authentication Provider for the nsc security console. It
 * authenticates users through the user manager and returns Session
 * Authentication Credentials.
 */

public class UserManagerAuthenticationProvider implements AuthenticationProvider
{
	private NSCConfig m_nscConfig;
	private MaintenanceManager m_maintenanceManager;
	private IUserManager m_userManager;
	private ILoginFailureCallback m_failureCallback;
	private UserRepository m_userRepository;
	private SiloRepository m_siloRepository;
	private RoleRepository m_roleRepository;
	private PasswordPolicyService m_passwordPolicyService;
	private UserPrivilegeRepository m_userPrivilegeRepository;

	public UserManagerAuthenticationProvider(NSCConfig config, MaintenanceManager maintenanceManager,
											 IUserManager userManager, ILoginFailureCallback loginFailureCallback,
											 UserRepository userRepository, UserPrivilegeRepository userPrivilegeRepository,
											 SiloRepository siloRepository, RoleRepository roleRepository,
											 PasswordPolicyService passwordPolicyService
	)
	{

		m_nscConfig = nonNullValue(config, "NSC config");
		m_maintenanceManager = nonNullValue(maintenanceManager, "maintenance manager");
		m_userManager = nonNullValue(userManager, "user manager");
		m_failureCallback = nonNullValue(loginFailureCallback, "login failure callback");
		m_userRepository = nonNullValue(userRepository, "user repository");
		m_userPrivilegeRepository = nonNullValue(userPrivilegeRepository, "user privilege repository");
		m_siloRepository = nonNullValue(siloRepository, "silo repository");
		m_roleRepository = nonNullValue(roleRepository, "role repository");
		m_passwordPolicyService = nonNullValue(passwordPolicyService, "password policy service");
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException
	{
		// Anonymous tokens are passed back unchanged.
		if (authentication instanceof AnonymousAuthenticationToken) {
			return authentication;
		}
		if (authentication instanceof UsernamePasswordAuthenticationToken) {
			Authentication result;
			try {
				// Runs under a global admin task so the repository and silo lookups are not
				// limited to one silo.
				result = new AdminGlobalTask<>("authGlobal", () -> {
									  return authenticateInternal((UsernamePasswordAuthenticationToken)authentication);
                })
								 .runSynchronously();
			} catch (AuthenticationException e) {
				AUTH_LOGGER.info(log("Authentication attempt failed.")
										 .with(context("Principal", authentication.getPrincipal()),
											   context("Cause", e.getMessage())));
				throw e;
			} catch (Throwable e) {
				AUTH_LOGGER.warn("Authentication failed due to unxpected exception.", e);
				throw new InternalAuthenticationServiceException("Authentication provider encountered an unknown exception,", e);
			}
			return result;
		}
		// Returning null lets another provider try token types not handled here.
		return null;
	}

	@Override
	public boolean supports(Class<?> aClass) {
		// Matches the exact username/password token class, but any subclass of the anonymous
		// token.
		return aClass != null && (aClass.equals(UsernamePasswordAuthenticationToken.class) ||
								  AnonymousAuthenticationToken.class.isAssignableFrom(aClass));
	}

	private UserManagerAuthenticationToken authenticateInternal(UsernamePasswordAuthenticationToken authentication) {
		Role role = null;
		String user = authentication.getName();

		Object creds = authentication.getCredentials();
		// Credentials may arrive as a char array or as an object converted through toString.
		final char[] password = creds instanceof char[] ? (char[]) creds : creds.toString().toCharArray();

		// Check for and pass a 2-factor token if we're doing 2FA. The token is taken from the details in the input Authentication.
		// Boot mode 2 is maintenance mode.
		String twoFactorToken = null;
		boolean performTwoFactorAuth = m_nscConfig.getTwoFactorAuthentication() && m_maintenanceManager.getBootMode() != 2;
		if (performTwoFactorAuth) {
			Object details = authentication.getDetails();
			if (details instanceof AuthenticationDetails) {
				AuthenticationDetails authenticationDetails = (AuthenticationDetails) details;
				twoFactorToken = authenticationDetails.getToken();
			}
		}

		// A null principal means the user manager rejected the user, password or two-factor token.
		IPrincipal principal = m_userManager.authenticate(user, password, twoFactorToken, performTwoFactorAuth, m_failureCallback);

		//Principal has not authenticated
		if (principal == null) {
			failAuthentication(user);
		}

		Set<GrantedAuthority> additionalEsoAuthority = null;
		User sessionUser = null;
		UserManagerAuthenticationToken result;

		//If we are in maintenance mode we shouldn't load any roles.
		if (m_maintenanceManager.getBootMode() != 2) {
			AppUser appUser = m_userRepository.getUser(principal.getName());
			if (appUser == null) {
				failAuthentication(user);
			}

			verifyAccountNotDisabled(user, appUser);

			// The silo must be resolved first. The role, the password check and the session user
			// are all read within that silo.
			final SiloID siloID = resolveSiloID(appUser, user, authentication);
			role = loadRoles(appUser, principal, siloID);
			checkPasswordExpiration(user, password, appUser, siloID, authentication);
			//Since we have the correct silo id we need reload the user in order to have the proper privileges.
			sessionUser = getUserInSilo(user, appUser.getID(), siloID);

			additionalEsoAuthority = grantAdditionalAuthorities(appUser, role, siloID);

			result = new UserManagerAuthenticationToken(principal, sessionUser, siloID, additionalEsoAuthority);
			Map<String, String> details = new HashMap<>();
			details.put("user_id", String.valueOf(appUser.getID()));
			// The role is non-null here. loadRoles returns null only for a null silo, and
			// resolveSiloID never returns null.
			details.put("role", role.getRoleName().getID());
			result.setDetails(details);
		} else {
			//Since we are in maintenance mode we need to construct the User
			//and we will grant the security console authority
			User maintenanceUser = new User(MAINTENANCE_USER_ID.getID());
			// The maintenance user gets admin rights only if the principal holds the admin
			// authority. The session is always bound to the default silo.
			maintenanceUser.setAdminPriv(principal.hasRole(ADMIN_AUTHORITY.getAuthority()));
			maintenanceUser.setAuthSource(principal.getAuthenticationSource());
			maintenanceUser.setUserName(principal.getName());
			maintenanceUser.setEmail(principal.getEmail());
			maintenanceUser.setDisabled(principal.isDisabled());
			result = new UserManagerAuthenticationToken(principal, maintenanceUser, DEFAULT_SILO_ID,
														Collections.setOf(SECURITY_CONSOLE_AUTHORITY));
		}

		AUTH_LOGGER.info(log("Authentication attempt succeeded.")
								 .with(context("Principal", user))
								 .toString());

		return result;
	}

	/**
	 * Always throws BadCredentialsException and never returns. Code after each call relies on
	 * that, for example to treat principal or appUser as non-null.
	 */
	private void failAuthentication(String user) {
		throw new BadCredentialsException("Authentication failed for principal '" + user + "'.");
	}

	private void verifyAccountNotDisabled(String user, AppUser appUser) {
		if (appUser.isDisabled()) {
			AUTH_LOGGER.debug("Login succeeded but account is disabled, authenticate denied access.");
			failAuthentication(user);
		}
	}

	/**
	 * resolve the silo ID. Prefer the silo on token request (user selects a silo on the login page), then their default silo (if they have one), then resolve from the users permissible silos.
	 * Finally if we still haven't resolved the silo and if they have access to the default silo then use it or fail if they do not.
	 */
	private SiloID resolveSiloID(AppUser appUser, String username, UsernamePasswordAuthenticationToken authentication) {
		SiloID siloID = null;
		Object details = authentication.getDetails();
		if (details instanceof AuthenticationDetails) {
			AuthenticationDetails authenticationDetails = (AuthenticationDetails) details;
			siloID = authenticationDetails.getSiloID();
		}

		//did not get a siloID on the token request so we use their default silo.
		if (siloID == null) {
			siloID = appUser.getDefaultSiloID();
		}

		final boolean isMT = FeatureSet.getFeatureSet().isMultiTenantSupported();

		if (siloID == null) {
			siloID = resolveDefaultLoginSilo(username, appUser, siloID, isMT);
		}

		// A silo other than the default is accepted only when multi-tenancy is supported, and any
		// silo must be in the user's access set. For example, without multi-tenancy a request for
		// a non-default silo fails even if the user can reach it. Because every other path fails,
		// the returned silo is never null.
		if (siloID != null && (DEFAULT_SILO_ID.equals(siloID) || isMT)) {
			if (!appUser.getSiloAccess().contains(siloID)) {
				failAuthentication(username);
			}
		} else {
			failAuthentication(username);
		}
		return siloID;
	}

	/**
	 * Case the user does not have a default silo set we will resolve there silo. If the user has only 1 silo ID that they have
	 * access to then they will default to that one. If they have access to multiple silos then we will provide an ambiguous login silo exception
	 * that will supply a list of scopes they have access to from which they can pick. Lastly, if none worth and they have access to the
	 * default silo then we will default to it.
	 */
	private SiloID resolveDefaultLoginSilo(String username, AppUser appUser, SiloID siloID, boolean isMT) throws AmbiguousLoginException {
		Set<SiloID> siloIDs = appUser.getSiloAccess();

		// The siloID argument is always null here, so a branch that does not assign it leaves
		// null. The caller then rejects the login.
		if (siloIDs.size() == 1) {
			siloID = siloIDs.iterator().next();
		} else if (siloIDs.size() == 0){
			failAuthentication(username);
		} else {
			// With multi-tenancy, several silos never pick one here. They raise
			// AmbiguousLoginException listing every reachable silo, in LoginScope order, so the
			// user can choose. Without multi-tenancy, the default silo wins if present and the
			// loop stops early. Otherwise null is returned and the caller fails.
			final SortedSet<LoginScope> scopes = new TreeSet<>();
			for (SiloID candidateSilo : siloIDs) {
				scopes.add(new LoginScope(candidateSilo, m_siloRepository.getSilo(candidateSilo).getName()));
				if (candidateSilo.equals(DEFAULT_SILO_ID) && !isMT) {
					//if we have more than one option it we should always favor the default silo.
					siloID = DEFAULT_SILO_ID;
					break;
				}
			}

			if (siloID == null && isMT) {
				throw new AmbiguousLoginException(scopes, "Default silo not specified.");
			}
		}
		return siloID;
	}

	private Role loadRoles(AppUser appUser, IPrincipal principal, SiloID siloID) {
		try {
			//A principal with the nexposeadmin role, or a super user, who is given it below, also gets the global admin role.
			if ( principal.hasRole("nexposeadmin") || appUser.isSuperUser()) {
				principal.addRole(new SessionRole(BuiltInRole.GLOBAL_ADMIN_ROLE));
			}

			//If superuser is true then we will ensure that NexposeAdmin role is present.
			if (appUser.isSuperUser()) {
				principal.addRole(new BaseRole("nexposeadmin"));
			}

			if (siloID == null) {
				return null;
			}

			//Load the user's role within the resolved silo and add it to the principal.
			Role role = new AdminSiloTask<>("get-silo-role", siloID, () -> m_roleRepository.getRole(appUser.getID())).runSynchronously();
			principal.addRole(new SessionRole(role));
			return role;
		} catch (Throwable e) {
			AUTH_LOGGER.error("Failed to load roles from role store.", e);
			failAuthentication(principal.getName());
			// Not reached, because failAuthentication throws. It satisfies the return type.
			return null;
		}
	}

	private void checkPasswordExpiration(String user, char[] password, AppUser appUser,
										 SiloID siloID, UsernamePasswordAuthenticationToken authentication) throws PasswordExpirationException {
		try {
			Object details = authentication.getDetails();
			char[] newPassword;
			if (details instanceof AuthenticationDetails) {
				AuthenticationDetails authenticationDetails = (AuthenticationDetails) details;
				newPassword = authenticationDetails.getNewPassword();

			} else {
				newPassword = null;
			}

			// Expiry is checked only for internally stored accounts. A null or zero expiration
			// time means the password never expires.
			if (newPassword == null) {
				if (isInternalAuthentication(appUser)) {
					new AdminSiloTask<>("Password expiration", siloID, () -> {
						PasswordExpirationTime passwordExpirationTime = m_passwordPolicyService.getPasswordExpirationTime(appUser.getID());
						if (passwordExpirationTime.getPasswordExpirationTime() != null &&
							passwordExpirationTime.getPasswordExpirationTime() != 0 &&
							new Date().after(new Date(passwordExpirationTime.getPasswordExpirationTime()))) {
							AUTH_LOGGER.info(LogUtils.format("Password has expired.", new String[]{LogUtils
								.forUser(appUser.getID(), siloID)}));
							// The exception carries the login scope so the caller can offer a
							// password change for that silo.
							throw new PasswordExpirationException("Users password has expired.",
																  new LoginScope(siloID, m_siloRepository.getSilo(siloID).getName()));
						}
						return null;
					}).runSynchronously();
				}
			} else {
				// When a new password is supplied, it replaces the expired one, using the
				// submitted password as the old value. No expiry check is done first.
				new AdminSiloTask<>("Password reset", siloID, () -> {
					m_passwordPolicyService.updateExpiredUserPassword(appUser, new String(password), new String(newPassword));
					return null;
				}).runSynchronously();
			}
		}
		catch (Throwable e) {
			//An expired password is passed on to the caller.
			if (e instanceof PasswordExpirationException) {
				throw (PasswordExpirationException) e;
			}
			//Something happened and we are not quite sure what it is this should be treated as a failed login.
			AUTH_LOGGER.warn("Login failed due to unxpected exception.", e);
			failAuthentication(user);

		}

	}

	private User getUserInSilo(String user, UserID userID, SiloID siloID) {

		User sessionUser = null;
		try {
			// The user is read inside the silo so that its privileges are the ones held there.
			sessionUser = new AdminSiloTask<>("get-silo-user", siloID, () -> m_userPrivilegeRepository.getSiloUser(userID)).runSynchronously();

			if (sessionUser == null) {
				DEFAULT_LOGGER.warn(log("Unable to retrieve user details within the silo.")
										  .with(context("Principal", user), context(siloID))
										  .toString());
				failAuthentication(user);
			}
		} catch (Throwable e) {
			DEFAULT_LOGGER.warn(log("Unable to retrieve user details within the silo.")
									  .with(context("Principal", user), context(siloID))
									  .toString());
			failAuthentication(user);
		}

		return sessionUser;
	}

	/**
	 * There are a couple of other authorities that are added to the
	 * security principal. These authorities grant you the ability to
	 * do ESO actions and login to specific consoles respectively.
	 *
	 * @return the set of authorities to grant
	 */
	private Set<GrantedAuthority> grantAdditionalAuthorities( AppUser appUser,
															  Role role,
															  SiloID siloID )
	{
		final Set<GrantedAuthority> authorities = new HashSet<>();

		String rolename = role.getRoleName().getID();
		// Either the superuser flag or the global all-privilege counts as super. For example, a
		// super user in a non-default silo gets console and ESO authority but not CI authority.
		boolean isSuper = appUser.isSuperUser() ||  role.getGlobalPrivileges().hasPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE);
		// No security console authority for CI roles.
		if (!rolename.equals(CI_ONLY_ROLE_NAME.getID())) {
			authorities.add(SECURITY_CONSOLE_AUTHORITY);
		}
		// Super users and CI-only users in the default silo get CI authority.
		if (siloID.equals(DEFAULT_SILO_ID) && (isSuper || rolename.equals(CI_ONLY_ROLE_NAME.getID()))) {
			authorities.add(CONTROLS_INSIGHT_AUTHORITY);
		}
		// If we are NxAdmin or full privilege user then grant eso authority.
		if (isSuper) {
			authorities.add(ESO_AUTHORITY);
		}

		return authorities;
	}

	private boolean isInternalAuthentication(AppUser appUser) {
		boolean result = false;
		// The comparison is exact and case-sensitive. Any other or null auth type counts as
		// external, so password expiry is not checked for it.
		if ("XML".equals(appUser.getAuthType()) || "DataStore".equals(appUser.getAuthType())) {
			result = true;
		}
		return result;
	}

	/**
	 * Wraps a Role as an IRole so it can be added to the principal.
	 */
	private class SessionRole extends Role implements IRole {

		public SessionRole(Role other) {
			super(other);
		}

		@Override
		public String getName() {
			// The principal sees the role by its role name ID.
			return (String) getRoleName().getID();
		}
	}
}
