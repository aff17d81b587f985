package com.belbeno.nexpose.user;

import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.ticket.TicketRepository;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.auth.AuthenticatorRepository;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeID;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nex.system.user.AppUserSummary;
import com.belbeno.nex.system.user.ProductNotificationPreferences;
import com.belbeno.nex.system.user.User;
import com.belbeno.nex.system.user.UserPreferences;
import com.belbeno.nexpose.admin.PasswordPolicyRepository;
import com.belbeno.nexpose.admin.ThemeType;
import com.belbeno.nexpose.admin.UserConfig;
import com.belbeno.nexpose.admin.UserConfigExporter;
import com.belbeno.nexpose.datastore.DataStoreLoginModule;
import com.belbeno.nexpose.password.PasswordExpirationTime;
import com.belbeno.nexpose.report.ReportRepository;
import com.belbeno.nexpose.roles.RoleService;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.usermanage.UserManager;
import com.belbeno.usermanage.IUserManager;
import com.belbeno.usermanage.XMLLoginModule;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;

import org.springframework.transaction.annotation.Transactional;

/**
 * Looks up, creates, updates and removes the console's users, with their passwords, silo access,
 * privileges and preferences.
 */
public class UserService
{
    /** The theme of a user who has not chosen one. */
    public static final ThemeType DEFAULT_THEME_TYPE = ThemeType.LIGHT;

    /** The preference that holds the theme of a user. */
    private static final String THEME_TYPE_PREFERENCE = "themeType";

    /** The start of the preferences that hold a user's product notification choices. */
    private static final String NOTIFICATION_PREFERENCE_PREFIX = "notifications.";

    /** The ends of the preferences that hold a table's columns and rows per page. */
    private static final String COLUMNS_PREFERENCE_SUFFIX = ".columns";
    private static final String ROWS_PER_PAGE_PREFERENCE_SUFFIX = ".rowsPerPage";

    private final SecureRandom m_random = new SecureRandom();

    private UserRepository m_userRepository;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private PasswordPolicyRepository m_passwordPolicyRepository;
    private TicketRepository m_ticketRepository;
    private ReportRepository m_reportRepository;
    private AuthenticatorRepository m_authenticatorRepository;
    private AssetGroupRepository m_assetGroupRepository;
    private SiteRepository m_siteRepository;
    private RoleService m_roleService;
    private IUserManager m_userManager;
    private IUserIDProvider m_userIDProvider;
    private ISiloIDProvider m_siloIDProvider;
    private ILocaleProvider m_localeProvider;
    private IUserListener m_userListener;

    public void setUserRepository(UserRepository userRepository)
    {
        m_userRepository = userRepository;
    }

    public void setUserPrivilegeRepository(UserPrivilegeRepository userPrivilegeRepository)
    {
        m_userPrivilegeRepository = userPrivilegeRepository;
    }

    public void setPasswordPolicyRepository(PasswordPolicyRepository passwordPolicyRepository)
    {
        m_passwordPolicyRepository = passwordPolicyRepository;
    }

    public void setTicketRepository(TicketRepository ticketRepository)
    {
        m_ticketRepository = ticketRepository;
    }

    public void setReportRepository(ReportRepository reportRepository)
    {
        m_reportRepository = reportRepository;
    }

    public void setAuthenticatorRepository(AuthenticatorRepository authenticatorRepository)
    {
        m_authenticatorRepository = authenticatorRepository;
    }

    public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository)
    {
        m_assetGroupRepository = assetGroupRepository;
    }

    public void setSiteRepository(SiteRepository siteRepository)
    {
        m_siteRepository = siteRepository;
    }

    public void setRoleService(RoleService roleService)
    {
        m_roleService = roleService;
    }

    public void setUserManager(IUserManager userManager)
    {
        m_userManager = userManager;
    }

    public void setUserIDProvider(IUserIDProvider userIDProvider)
    {
        m_userIDProvider = userIDProvider;
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = siloIDProvider;
    }

    public void setLocaleProvider(ILocaleProvider localeProvider)
    {
        m_localeProvider = localeProvider;
    }

    /**
     * Sets the listener that is told of each removed user.
     */
    public void setUserListener(IUserListener userListener)
    {
        m_userListener = userListener;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Look-ups
    // //////////////////////////////////////////////////////////////////////////

    /**
     * @return the user with the login name.
     * @throws UserServiceException when there is none.
     */
    public AppUser getUser(String userName) throws UserServiceException
    {
        AppUser user = m_userRepository.getUser(userName);
        if (user == null)
            throw new UserServiceException("No user named " + userName + " exists.");
        return user;
    }

    /**
     * @return the user with the ID, or null when there is none.
     */
    public AppUser getUser(UserID userID)
    {
        return m_userRepository.getUser(userID);
    }

    /**
     * @return the user with the ID, with the access to the silo of the request, or null when there
     *         is none.
     */
    public AppUser getSiloUser(UserID userID)
    {
        return m_userRepository.getSiloUser(userID);
    }

    /**
     * @return the users of every silo.
     */
    public Collection<AppUser> getAllUsers()
    {
        return m_userRepository.getAllUsers();
    }

    /**
     * @return the users of the silo of the request.
     */
    public Collection<AppUser> getUsers()
    {
        return m_userRepository.getSiloUsers();
    }

    /**
     * @return the users of the silo whose role grants the privilege.
     */
    public Collection<AppUser> getUsers(PrivilegeID privilegeID)
    {
        return m_userRepository.getUsers(privilegeID);
    }

    /**
     * @return the users of the silo who have the role.
     */
    public Collection<AppUser> getUsers(RoleID roleID)
    {
        return m_userRepository.getUsers(roleID);
    }

    /**
     * @return the summaries of the users of every silo.
     */
    public Collection<AppUserSummary> getUserSummaries()
    {
        return m_userRepository.getUserSummaries();
    }

    /**
     * @return the summaries of the users of the silo of the request.
     */
    public Collection<AppUserSummary> getSiloUserSummaries()
    {
        return m_userRepository.getSiloUserSummaries();
    }

    /**
     * @return the summaries of the users of the silo who are given sites one by one.
     */
    public Collection<AppUserSummary> getUsersWithoutAllSiteScope()
    {
        SiloID siloID = m_siloIDProvider.getID();
        return getSiloUserSummaries().stream()
            .filter(user -> !isAdmin(user, siloID) && !user.getSiloAccessConfig(siloID).isAllSites())
            .collect(Collectors.toList());
    }

    /**
     * @return the summaries of the users of the silo who are given asset groups one by one.
     */
    public Collection<AppUserSummary> getUsersWithoutAllGroupScope()
    {
        SiloID siloID = m_siloIDProvider.getID();
        return getSiloUserSummaries().stream()
            .filter(user -> !isAdmin(user, siloID) && !user.getSiloAccessConfig(siloID).isAllGroups())
            .collect(Collectors.toList());
    }

    private static boolean isAdmin(AppUserSummary user, SiloID siloID)
    {
        return user.isSuperUser() || user.getSiloAccessConfig(siloID) == null || user.isAdmin(siloID);
    }

    /**
     * @return the access of the user to each silo; none for no user.
     */
    public List<SiloAccessConfig> getSiloAccessConfigs(AppUser user)
    {
        return (user == null) ? Collections.emptyList() : m_userRepository.getSiloAccessConfigs(user.getID());
    }

    /**
     * @return the access of the user to the silo, or null when the user has none.
     */
    public SiloAccessConfig getSiloAccessConfig(AppUser user, SiloID siloID)
    {
        return m_userRepository.getSiloAccessConfig(user.getID(), siloID);
    }

    /**
     * @return the sites of the silo that the user may access.
     */
    public Collection<SiteID> getSites(UserID userID)
    {
        return m_userRepository.getSites(userID);
    }

    /**
     * @return the user's configuration, as the XML that the administration page reads.
     */
    public String getUserConfiguration(AppUser user, SiloAccessConfig siloAccessConfig) throws IOException, UserServiceException
    {
        return new UserConfigExporter().export(user, siloAccessConfig, this, m_authenticatorRepository, m_assetGroupRepository, m_siteRepository);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Privileges
    // //////////////////////////////////////////////////////////////////////////

    /**
     * @return whether the role of the configuration holds every global privilege.
     * @throws IllegalArgumentException when the configuration names a role that does not exist.
     */
    public boolean isSuperUser(UserConfig userConfig)
    {
        Role role = m_roleService.extractRole(userConfig);
        if (role == null)
            throw new IllegalArgumentException("The role of the configuration does not exist.");
        return BuiltInRole.GLOBAL_ADMIN_NAME.equals(role.getRoleName()) || role.getGlobalPrivileges().hasPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE);
    }

    /**
     * @return each privilege by name, with whether the user holds it globally or on a site.
     */
    public Map<String, Boolean> getUserPrivileges(UserID userID)
    {
        int id = userID.getID();
        boolean superUser = m_userPrivilegeRepository.isSuperUser(id);
        Map<String, Boolean> privileges = new LinkedHashMap<>();
        for (Privilege privilege : Privilege.values())
        {
            boolean held = superUser || m_userPrivilegeRepository.hasGlobalPrivilege(id, privilege)
                || m_userPrivilegeRepository.getSitePrivileges(id).hasPrivilege(privilege);
            privileges.merge(privilege.name(), held, Boolean::logicalOr);
        }
        return privileges;
    }

    /**
     * @return whether the user holds a global privilege, which the administration page needs.
     */
    public boolean hasAdminAppPrivilege(UserID userID)
    {
        return m_userPrivilegeRepository.isSuperUser(userID.getID())
            || !m_userPrivilegeRepository.getGlobalPrivileges(userID.getID()).getPrivileges().isEmpty();
    }

    /**
     * @return whether the user may schedule scans, so see the global blackouts.
     */
    public boolean hasScanSchedulingPrivilege(User user)
    {
        return user.isSuperUser() || m_userPrivilegeRepository.isSuperUser(user.getUserID())
            || m_userPrivilegeRepository.getSitePrivileges(user.getUserID()).hasPrivilege(Privilege.SITE_SCHEDULE_SCANS);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Creation, update and removal
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Stores a new user with the password and the silo access, in one transaction; a user without
     * an authentication source is given the built-in users' (the data store's) source, and a user of
     * the built-in administrators' source with a password is written to their user store too.
     *
     * @return the ID that the user was given.
     * @throws UserServiceException when the login name is taken or the password can't be hashed.
     */
    @Transactional(value = "adminTxManager", rollbackFor = UserServiceException.class)
    public UserID createUser(AppUser user, String password, List<SiloAccessConfig> siloAccessConfigs) throws UserServiceException
    {
        if (m_userRepository.getUser(user.getLoginName()) != null)
            throw new UserServiceException(UserServiceException.ErrorCode.USER_ALREADY_EXISTS, user.getLoginName());

        if (user.getAuthType() == null)
        {
            for (AuthenticationSource source : m_authenticatorRepository.getAuthenticators())
            {
                if (DataStoreLoginModule.LOGIN_SOURCE.equals(source.getAuthenticatorType()))
                    user.setAuth(source.getAuthenticatorName(), source.getAuthenticatorType());
            }
        }
        UserID userID = m_userRepository.createUser(user, siloAccessConfigs);
        if (userID == null)
            throw new UserServiceException(UserServiceException.ErrorCode.UNABLE_TO_CREATE_USER, user.getLoginName());
        user.setID(userID);
        if (password != null && !password.isEmpty())
        {
            storePassword(user, password);
            if (XMLLoginModule.LOGIN_SOURCE.equals(user.getAuthType()))
            {
                try
                {
                    XMLLoginModule.addUser(user.getLoginName(), user.getFullName(), user.getEmail(), password,
                        user.isSuperUser() ? List.of(UserManager.ADMIN_ROLE_NAME) : null);
                }
                catch (Exception e)
                {
                    throw new UserServiceException("The user store could not be written.", e);
                }
            }
        }
        return userID;
    }

    /**
     * Stores a new user, who must change the password at the next log-on.
     */
    @Transactional(value = "adminTxManager", rollbackFor = UserServiceException.class)
    public UserID createUserWithPasswordReset(AppUser user, String password, List<SiloAccessConfig> siloAccessConfigs) throws UserServiceException
    {
        UserID userID = createUser(user, password, siloAccessConfigs);
        expirePassword(userID);
        return userID;
    }

    /**
     * Stores the user's details and silo access, and the password when one is given (for a user of
     * the built-in administrators' source, in their user store too, as a reset does).
     */
    @Transactional(value = "adminTxManager", rollbackFor = UserServiceException.class)
    public void updateUser(AppUser user, String password, List<SiloAccessConfig> siloAccessConfigs) throws UserServiceException
    {
        m_userRepository.updateUser(user, siloAccessConfigs);
        if (password != null && !password.isEmpty())
            resetAdminUserPassword(user, password);
    }

    /**
     * Stores the user's details with access to the silos, and the password when one is given: the
     * access to a silo that the user had is kept, and a new silo is given with the user's role.
     */
    @Transactional(value = "adminTxManager", rollbackFor = UserServiceException.class)
    public void updateUser(AppUser user, String password, ArrayList<SiloID> siloIDs) throws UserServiceException
    {
        List<SiloAccessConfig> siloAccessConfigs = new ArrayList<>();
        for (SiloID siloID : siloIDs)
        {
            SiloAccessConfig siloAccessConfig = (user.getID() == null) ? null : m_userRepository.getSiloAccessConfig(user.getID(), siloID);
            siloAccessConfigs.add((siloAccessConfig == null) ? new SiloAccessConfig(siloID, user.getRole()) : siloAccessConfig);
        }
        updateUser(user, password, siloAccessConfigs);
    }

    /**
     * Stores the user, who must change the password at the next log-on.
     */
    @Transactional(value = "adminTxManager", rollbackFor = UserServiceException.class)
    public void updateUserWithPasswordReset(AppUser user, String password, List<SiloAccessConfig> siloAccessConfigs) throws UserServiceException
    {
        updateUser(user, password, siloAccessConfigs);
        expirePassword(user.getID());
    }

    /**
     * Stores whether the user is disabled.
     */
    public void disableUser(AppUser user)
    {
        m_userRepository.setDisabled(user.getID(), user.isDisabled());
    }

    /**
     * Removes the user of the login name.
     */
    public void removeUser(String userName) throws UserServiceException
    {
        removeUser(getUser(userName).getID());
    }

    /**
     * Removes the user, who must own no tickets and no reports, and tells the user listener.
     *
     * @throws UserServiceException when the user still owns tickets or reports.
     */
    @Transactional(value = "adminTxManager", rollbackFor = UserServiceException.class)
    public void removeUser(UserID userID) throws UserServiceException
    {
        AppUser user = m_userRepository.getUser(userID);
        if (user == null)
            throw new UserServiceException("No user with ID " + userID + " exists.");

        boolean hasTickets = m_ticketRepository.getTicketCount(userID) > 0;
        boolean hasReports = m_reportRepository.getReportConfigCount(userID) > 0;
        if (hasTickets && hasReports)
            throw new UserServiceException(UserServiceException.ErrorCode.USER_DEL_FAILED_HAS_TICKETS_AND_REPORT, user.getLoginName());
        if (hasTickets)
            throw new UserServiceException(UserServiceException.ErrorCode.USER_DEL_FAILED_HAS_TICKETS, user.getLoginName());
        if (hasReports)
            throw new UserServiceException(UserServiceException.ErrorCode.USER_DEL_FAILED_HAS_REPORTS, user.getLoginName());

        m_userRepository.removeUser(userID);
        if (m_userListener != null)
            m_userListener.userRemoved(user.getLoginName());
    }

    /**
     * Gives the tickets of one user to another.
     */
    public void reassignUserTickets(UserID fromUserID, UserID toUserID)
    {
        m_ticketRepository.reassignTickets(fromUserID, toUserID);
    }

    /**
     * Gives the report configurations of one user to another.
     */
    public void reassignUserReports(UserID fromUserID, UserID toUserID)
    {
        m_reportRepository.reassignReportConfigs(fromUserID, toUserID);
    }

    /**
     * Removes the tickets of the user.
     */
    public void removeUserTickets(UserID userID)
    {
        m_ticketRepository.removeTickets(userID);
    }

    /**
     * Removes the report configurations of the user, with their reports.
     */
    public void removeUserReports(UserID userID)
    {
        for (com.belbeno.nexpose.report.ReportConfigID configID : m_reportRepository.getReportConfigIDs(userID))
            m_reportRepository.removeReportConfig(configID);
    }

    /**
     * Unlocks the account that failed log-ons locked.
     *
     * @throws UserServiceException when the user of the request may not unlock accounts or the
     *         account is disabled.
     */
    public void unlockAccount(UserID userID) throws UserServiceException
    {
        if (m_userIDProvider != null && !m_userPrivilegeRepository.isSuperUser(m_userIDProvider.getID().getID()))
            throw new UserServiceException(UserServiceException.ErrorCode.NOT_AUTHORIZED_TO_UNLOCK, userID);

        AppUser user = m_userRepository.getUser(userID);
        if (user == null)
            throw new UserServiceException("No user with ID " + userID + " exists.");
        if (user.isDisabled())
            throw new UserServiceException(UserServiceException.ErrorCode.USER_DISABLED_NO_UNLOCK, user.getLoginName());
        m_userManager.enableLockedOutAccount(user.getLoginName());
    }

    // //////////////////////////////////////////////////////////////////////////
    // Passwords and two-factor authentication
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Changes the user's password once the old one is verified.
     *
     * @throws UserServiceException when the old password is wrong.
     */
    public void resetUserPassword(AppUser user, String oldPassword, String newPassword) throws UserServiceException
    {
        long salt = m_userRepository.getUserSalt(user.getID());
        if (salt == -1L || !m_userRepository.authenticateUser(user.getID(), hash(salt, user.getLoginName(), oldPassword)))
            throw new UserServiceException("The current password is not correct.");
        storePassword(user, newPassword);
        if (m_passwordPolicyRepository != null)
            m_passwordPolicyRepository.removePasswordExpirationTime(user.getID());
    }

    /**
     * Sets the password of an administrator from the console, without the old one; a user of the
     * built-in administrators' source (the XML user store) gets it there first, where it logs in.
     */
    public void resetAdminUserPassword(AppUser user, String password) throws UserServiceException
    {
        boolean stored;
        try
        {
            stored = !XMLLoginModule.LOGIN_SOURCE.equals(user.getAuthType()) || XMLLoginModule.setPassword(user.getLoginName(), password);
        }
        catch (Exception e)
        {
            throw new UserServiceException("The user store could not be written.", e);
        }
        if (!stored)
            throw new UserServiceException("The user store has no user " + user.getLoginName() + ".");
        storePassword(user, password);
    }

    /**
     * @return the secret of the user's two-factor authentication, or null when it has none.
     */
    public String getTwoFactorAuthToken(AppUser user)
    {
        return m_userRepository.getTwoFactorAuthToken(user.getID());
    }

    /**
     * @return the secret of the two-factor authentication of a user of the silo, or null when it
     *         has none.
     */
    public String getTwoFactorAuthTokenSiloUser(AppUser user)
    {
        AppUser siloUser = m_userRepository.getSiloUser(user.getID());
        return (siloUser == null) ? null : m_userRepository.getTwoFactorAuthToken(siloUser.getID());
    }

    /**
     * Replaces the secret of the user's two-factor authentication, unless it is the previous one;
     * an empty token removes it.
     */
    public void updateTwoFactor(AppUser user, String previousToken, String token)
    {
        String stored = (token == null || token.replace(" ", "").isEmpty()) ? null : token.replace(" ", "");
        if (previousToken != null && previousToken.replace(" ", "").equals(stored))
            return;
        m_userRepository.setTwoFactorAuthToken(user.getID(), stored);
    }

    private void storePassword(AppUser user, String password) throws UserServiceException
    {
        long salt = m_random.nextLong() & Long.MAX_VALUE;
        m_userRepository.updatePassword(user.getID(), salt, hash(salt, user.getLoginName(), password));
    }

    private static byte[] hash(long salt, String loginName, String password) throws UserServiceException
    {
        try
        {
            return UserManager.phash(salt, loginName, password);
        }
        catch (LoginException e)
        {
            throw new UserServiceException("The password could not be hashed.", e);
        }
    }

    private void expirePassword(UserID userID)
    {
        m_passwordPolicyRepository.setPasswordExpirationTime(userID, new PasswordExpirationTime(System.currentTimeMillis()));
    }

    // //////////////////////////////////////////////////////////////////////////
    // Preferences
    // //////////////////////////////////////////////////////////////////////////

    /**
     * @return the preferences of the user whose names match the key, which may end in "%".
     */
    public Map<String, String> getPreferences(UserID userID, String key)
    {
        return m_userRepository.getPreferences(userID, key);
    }

    /**
     * Stores the preferences of the user, by name.
     */
    public void savePreferences(UserID userID, Map<String, String> preferences)
    {
        m_userRepository.savePreferences(userID, preferences);
    }

    /**
     * Stores one preference of the user of the request.
     */
    public void savePreference(String name, String value)
    {
        savePreferences(m_userIDProvider.getID(), Collections.singletonMap(name, value));
    }

    /**
     * @return the rows per page and columns that the user of the request chose for the table.
     */
    public UserPreferences getPagePreferences(String tableName)
    {
        Map<String, String> stored = getPreferences(m_userIDProvider.getID(), tableName + ".%");
        UserPreferences preferences = new UserPreferences();
        String columns = stored.get(tableName + COLUMNS_PREFERENCE_SUFFIX);
        if (columns != null)
            preferences.loadColumnsFromString(columns, false);
        String rowsPerPage = stored.get(tableName + ROWS_PER_PAGE_PREFERENCE_SUFFIX);
        if (rowsPerPage != null && rowsPerPage.matches("\\d+"))
            preferences.setRowsPerPage(Integer.parseInt(rowsPerPage));
        return preferences;
    }

    /**
     * Stores the rows per page and columns of the table for the user of the request.
     */
    public void savePagePreferences(UserPreferences preferences, String tableName)
    {
        Map<String, String> stored = new LinkedHashMap<>();
        stored.put(tableName + COLUMNS_PREFERENCE_SUFFIX, preferences.toColumnString());
        stored.put(tableName + ROWS_PER_PAGE_PREFERENCE_SUFFIX, Integer.toString(preferences.getRowsPerPage()));
        savePreferences(m_userIDProvider.getID(), stored);
    }

    /**
     * @return the product notifications that the user chose; each is on until the user turns it off.
     */
    public ProductNotificationPreferences getProductNotificationPreferences(UserID userID)
    {
        Map<String, String> stored = getPreferences(userID, NOTIFICATION_PREFERENCE_PREFIX + "%");
        ProductNotificationPreferences preferences = new ProductNotificationPreferences();
        preferences.setShowNotificationsAfterLogin(isOn(stored, "showAfterLogin"));
        preferences.setProductUpdates(isOn(stored, "productUpdates"));
        preferences.setContentUpdates(isOn(stored, "contentUpdates"));
        preferences.setCloudConnectivity(isOn(stored, "cloudConnectivity"));
        preferences.setDiskSpace(isOn(stored, "diskSpace"));
        preferences.setDiscoveryConnections(isOn(stored, "discoveryConnections"));
        preferences.setReporting(isOn(stored, "reporting"));
        return preferences;
    }

    private static boolean isOn(Map<String, String> stored, String name)
    {
        String value = stored.get(NOTIFICATION_PREFERENCE_PREFIX + name);
        return value == null || "1".equals(value) || Boolean.parseBoolean(value);
    }

    /**
     * @return the theme that the user chose, or the default theme.
     */
    public ThemeType getUserThemeType(UserID userID) throws UserServiceException
    {
        if (m_userRepository.getUser(userID) == null)
            throw new UserServiceException("No user with ID " + userID + " exists.");
        ThemeType themeType = ThemeType.toEnum(getPreferences(userID, THEME_TYPE_PREFERENCE).get(THEME_TYPE_PREFERENCE));
        return (themeType == null) ? DEFAULT_THEME_TYPE : themeType;
    }

    /**
     * @return the value of the user's statistic, or null when none is stored.
     */
    public String getUserStatistic(UserID userID, String name)
    {
        for (Map<String, String> statistic : m_userRepository.getUserStatistics(userID, Collections.singleton(name)))
        {
            if (name.equals(statistic.get("stat_name")))
                return statistic.get("stat_val");
        }
        return null;
    }

    /**
     * @return the locale of the user of the current request; the default locale when none is known.
     */
    public Locale getUserLocale()
    {
        Locale locale = (m_localeProvider == null) ? null : m_localeProvider.getLocale();
        return (locale == null) ? ILocaleProvider.DEFAULT_LOCALE : locale;
    }
}
