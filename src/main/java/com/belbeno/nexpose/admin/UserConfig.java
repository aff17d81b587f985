package com.belbeno.nexpose.admin;

import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.GroupPrivileges;
import com.belbeno.nex.system.rbac.privilege.IPrivileges;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nex.system.user.ProductNotificationPreferences;
import com.belbeno.nexpose.user.UserService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A mutable holder for one user's settings, roles, privileges and site and group memberships.
 * toAppUser copies only part of it into an AppUser.
 */
public class UserConfig {
    /**
     * -1 marks an ID that is not set. toAppUser copies IDs only when they are greater than 0, so 0
     * is treated as unset too.
     */
    public static final int      UNSPECIFIED_AUTHSRC_ID = -1;
    public static final int      NEW_USER_ID            = -1;

    // Miscellaneous information.
    private int                  m_authSourceID         = UNSPECIFIED_AUTHSRC_ID;
    private int                  m_userID               = NEW_USER_ID;
    private String               m_name                 = "";
    private String               m_fullName             = null;
    private String               m_email                = null;
    private String               m_password             = null;
    private String               m_oldPassword          = null;
    private RoleID               m_roleID               = null;
    private String               m_token                = null;
    private int                  m_siloCount            = 0;
    private RoleName             m_roleName             = null;
    private RoleID               m_preDefRoleID         = null;
    private boolean              m_isDisabled           = false;
    private boolean              m_passwordResetRequired = false;
    private boolean              m_allSites             = false;
    private boolean              m_allGroups            = false;
    
    // Domain objects
    private HashSet<Integer>     m_groups               = null;
    private HashSet<Integer>     m_sites                = null;
    
    // Privileges settings
    private SitePrivileges       m_sitePriv             = null;
    private GroupPrivileges      m_groupPriv            = null;
    private GlobalPrivileges     m_globalPriv           = null;
    
    // Default SiloID.
    private String               m_defSiloID            =null;

    /* i18n */
    private Locale               m_defaultLocale        = ILocaleProvider.DEFAULT_LOCALE;
    private Locale               m_reportsDefaultLocale = ILocaleProvider.DEFAULT_LOCALE;
    private ThemeType            m_themeType            = UserService.DEFAULT_THEME_TYPE;

    private String               m_customRoleName       = "";
    private boolean              m_saveCustomRole       = false;
    
    private ProductNotificationPreferences m_notificationPreferences = null;
    
    /**
     * The constructor creates the privilege objects and the site and group sets, so they are
     * non-null unless a setter replaces them.
     */
    public UserConfig() {
        m_email = null;
        m_password = null;
        m_token = null;
        m_isDisabled = false;
        m_passwordResetRequired = false;
        m_roleID = null;
        m_preDefRoleID = null;
        m_siloCount = 0;

        // For privileges.
        m_allSites = false;
        m_allGroups = false;

        m_groupPriv = new GroupPrivileges(); 
        m_sitePriv = new SitePrivileges();
        m_globalPriv = new GlobalPrivileges();

        m_groups = new HashSet<Integer>();
        m_sites = new HashSet<Integer>();

        m_defaultLocale = ILocaleProvider.DEFAULT_LOCALE;
        m_reportsDefaultLocale = ILocaleProvider.DEFAULT_LOCALE;
        m_themeType = UserService.DEFAULT_THEME_TYPE;

        m_customRoleName = "";
        m_saveCustomRole = false;
        
        m_notificationPreferences = new ProductNotificationPreferences();
    }

    /**
     * To determine if a given role/privileges set is a custom role and privileges.
     *
     * @return <code>true</code> if the role is a custom role/privileges, else, <code>false</code>
     *
     * @see BuiltInRole#CUSTOM_ROLE_ID
     */
    public boolean isCustom() {
        // A set predefined role ID takes precedence. The role name is checked only when that ID is
        // null.
        if (m_preDefRoleID != null) {
            return m_preDefRoleID.equals(BuiltInRole.CUSTOM_ROLE_ID);
        }
        
        if (m_roleName != null) {
            // A prefix match on the trimmed name, so any name that starts with the custom role
            // name counts. The casts require both IDs to be Strings, or a ClassCastException is
            // thrown.
            return ((String)m_roleName.getID()).trim().startsWith((String)BuiltInRole.CUSTOM_ROLE_NAME.getID());
        }
        return false;
    }

    public IPrivileges getPrivileges(PrivilegeScope scopeObject) {
        return getPrivileges(scopeObject.getID());
    }

    /**
     * An ID that matches no scope returns null.
     */
    public IPrivileges getPrivileges(int domainObjectId) {
        if (domainObjectId == PrivilegeScope.GLOBAL.getID()) {
            return m_globalPriv;
        } else if (domainObjectId == PrivilegeScope.GROUP.getID()) {
            return m_groupPriv;
        } else if (domainObjectId == PrivilegeScope.SITE.getID()) {
            return m_sitePriv;
        }
        
        return null;
    }

    /**
     * GLOBAL has no "all" flag, so it throws here, unlike in setAllDomainObjectsFlag.
     */
    public boolean isAllDomainObjects(PrivilegeScope scopeObject) {
        if (scopeObject.getID() == PrivilegeScope.GROUP.getID()) {
            return m_allGroups; 
        } 
        if (scopeObject.getID() == PrivilegeScope.SITE.getID()) {
            return m_allSites; 
        } 
        // This method can only be used for "group" or "site" level. 
        throw new IllegalArgumentException("Domain Object id of " + scopeObject.getID() + " is not recognized");
    }

    /**
     * Returns the live set. Changes made by the caller change this configuration.
     */
    public Set<Integer> getDomainObjects(PrivilegeScope scopeObject) {
        if (scopeObject.getID() == PrivilegeScope.GROUP.getID()) {
            return m_groups;
        } 
        if (scopeObject.getID() == PrivilegeScope.SITE.getID()) {
            return m_sites;
        } 
        
        // This method can only be used for "group" or "site" level. 
        throw new IllegalArgumentException("Domain Object id of " + scopeObject.getID() + " is not recognized");
    }
    
    /**
     * Set global privileges settings.
     * 
     * @param globalPriv
     */
    public void setGlobalPrivileges(GlobalPrivileges globalPriv) {
        m_globalPriv = globalPriv;
    }

    /**
     * Get global privileges settings.
     * 
     * @return Returns the GlobalPrivileges.
     */
    public GlobalPrivileges getGlobalPrivileges() {
        return m_globalPriv;
    }

    /**
     * Set group privileges settings.
     * 
     * @param groupPriv
     */
    public void setGroupPrivilege(GroupPrivileges groupPriv) {
        m_groupPriv = groupPriv;
    }

    /**
     * Get group privileges settings.
     * 
     * @return Returns the GroupPrivileges.
     */
    public GroupPrivileges getGroupPrivileges() {
        return m_groupPriv;
    }

    /**
     * Set site privileges settings.
     * 
     * @param sitePriv
     */
    public void setSitePrivileges(SitePrivileges sitePriv) {
        m_sitePriv = sitePriv;
    }

    /**
     * Get site privileges settings.
     * 
     * @return Returns the SitePrivileges.
     */
    public SitePrivileges getSitePrivileges() {
        return m_sitePriv;
    }

    /**
     * Get user ID.
     * 
     * @return Returns the userID.
     */
    public int getUserID() {
        return m_userID;
    }

    /**
     * Set user ID.
     * 
     * @param userID
     *            The userID to set.
     */
    public void setUserID(int userID) {
        this.m_userID = userID;
    }

    /**
     * Set the all domain objects flag for particular domain object (group or site).
     * 
     * @param isAll
     * @param domain
     *            Pass in either PrivilegeScope.GROUP or PrivilegeScope.SITE
     */
    public void setAllDomainObjectsFlag(boolean isAll, PrivilegeScope domain) {
        setAllDomainObjectsFlag(isAll, domain.getID());
    }

    /**
     * Set the all domain objects flag for particular domain object (group or site).
     * 
     * @param isAll
     * @param domain
     *            Pass in either PrivilegeScope.GROUP or PrivilegeScope.SITE
     */
    public void setAllDomainObjectsFlag(boolean isAll, int domain) {
        // GLOBAL is accepted and ignored. Any other unknown ID throws.
        if (domain == PrivilegeScope.GROUP.getID()) {
            m_allGroups = isAll;
        } 
        else if (domain == PrivilegeScope.SITE.getID()) {
            m_allSites = isAll;
        }
        else if (domain != PrivilegeScope.GLOBAL.getID()){
            throw new IllegalArgumentException("Domain Object id of " + domain + " is not recognized");
        }
        // Else, do nothing.  for Global level, all domain object flag does not matter.
    }

    /**
     * @return Authentication source ID; or -1 if unspecified.
     */
    public int getAuthSource() {
        return m_authSourceID;
    }

    /**
     * @param sourceID
     *            The authentication source ID.
     */
    public void setAuthSource(int sourceID) {
        m_authSourceID = sourceID;
    }

    /**
     * Get name.
     * 
     * @return Returns the name.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Set name.
     * 
     * @param name
     *            The name to set.
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * @return Returns the full name if specified.
     */
    public String getFullName() {
        return m_fullName;
    }

    /**
     * @param name
     *            The full name to set.
     */
    public void setFullName(String name) {
        m_fullName = name;
    }

    /**
     * Set email address.
     * 
     * @param email
     */
    public void setEmail(String email) {
        m_email = email;
    }

    /**
     * Get email address.
     * 
     * @return String
     */
    public String getEmail() {
        return m_email;
    }

    /**
     * Set the transient password.
     * 
     * @param password
     *            The password to be stored in memory
     */
    public void setPassword(String password) {
        m_password = password;
    }

    /**
     * Get the transient password.
     * 
     * @return the password current set into memory
     */
    public String getPassword() {
        return m_password;
    }

    /**
     * Retrieves the transient old password while configuring the user.
     * 
     * @return Returns the old password while configuring the user.
     */
    public String getOldPassword() {
        return m_oldPassword;
    }

    /**
     * Sets the transient old password while configuring the user.
     * 
     * @param oldPwd
     *            The old password.
     *            
     */
    public void setOldPassword(String oldPwd) {
        this.m_oldPassword = oldPwd;
    }
    
    /**
     * Get token.
     * 
     * @return Returns the token.
     */
    public String getToken() {
        return m_token;
    }

    /**
     * Set token.
     * 
     * @param token
     *            The token to set.
     */
    public void setToken(String token) {
        m_token = token;
    }

    /**
     * Set the default locale.
     *
     * @param locale
     */
    public void setDefaultLocale(Locale locale) {
        m_defaultLocale = locale;
    }

    /**
     * Get the default locale.
     *
     * @return locale
     */
    public Locale getDefaultLocale() {
        return m_defaultLocale;
    }

    /**
     * Set the reports' default locale.
     *
     * @param locale
     */
    public void setReportsDefaultLocale(Locale locale) {
        m_reportsDefaultLocale = locale;
    }

    /**
     * Get the reports' default locale.
     *
     * @return locale
     */
    public Locale getReportsDefaultLocale() {
        return m_reportsDefaultLocale;
    }

    /**
     * Test to see if user is an admin.
     * 
     * @return True if true.
     */
    public boolean isAdmin() {
        // The predefined role ID must be set first; a null ID throws NullPointerException.
        return getPreDefRoleID().equals(BuiltInRole.GLOBAL_ADMIN_ROLE_ID); 
    }

    /**
     * Test to see if user account is disabled.
     * 
     * @return True if true.
     */
    public boolean isDisabled() {
        return m_isDisabled;
    }

    /**
     * Set disabled flag.
     * 
     * @param flag
     *            True if disabled.
     */
    public void setDisabled(boolean flag) {
        m_isDisabled = flag;
    }
    
    public boolean isPasswordResetRequired() {
        return m_passwordResetRequired;
    }
    
    public void setPasswordResetRequired(boolean flag) {
        m_passwordResetRequired = flag;
    }

    /**
     * Add site ID.
     * 
     * @param value
     */
    public void addSite(int value) {
        Integer integer = value;
        // Duplicate IDs are ignored because the collection is a set.
        if (!m_sites.contains(integer)) {
            m_sites.add(integer);
        }
    }

    /**
     * Test to see if site is in list.
     * 
     * @param value
     *            Site ID.
     * @return True if site is in list.
     */
    public boolean hasSite(int value) {
        return m_sites.contains(value);
    }

    /**
     * Remove site ID.
     * 
     * @param value
     *            Site ID.
     */
    public void removeSite(int value) {
        // Removing an ID that is not present does nothing.
        m_sites.remove(new Integer(value));
    }

    /**
     * Add group ID.
     * 
     * @param value
     */
    public void addGroup(int value) {
        Integer integer = new Integer(value);
        if (!m_groups.contains(integer)) {
            m_groups.add(integer);
        }
    }

    /**
     * Test to see if group is in list.
     * 
     * @param value
     *            Group ID.
     * @return True if group is in list.
     */
    public boolean hasGroup(int value) {
        return m_groups.contains(value);
    }

    /**
     * Remove group ID.
     * 
     * @param value
     *            Group ID.
     */
    public void removeGroup(int value) {
        // The int is boxed and removed by value, because a HashSet has no index-based remove.
        m_groups.remove(value);
    }

    /**
     * Sets predefined role ID.  
     * 
     * @param roleID
     *            Predefined role ID.
     */
    public void setPreDefRoleID(RoleID roleID) {
        m_preDefRoleID = roleID;
    }

    public void setRoleName(RoleName name) {
        m_roleName = (RoleName) Contracts.nonNullValue(name, "role name");
    }
    
    public RoleName getRoleName() {
        return m_roleName;
    }
    
    /**
     * Obtain the predefined role ID.
     * 
     * @return Returns the predefined role ID.
     */
    public RoleID getPreDefRoleID() {
        return m_preDefRoleID;
    }

    /**
     * Set role ID.
     * 
     * @param roleID
     *            The roleID to set.
     */
    public void setRoleID(RoleID roleID) {
        this.m_roleID = roleID;
    }

    /**
     * @return Returns the role ID or returns <code>null</code> role ID is not set.
     */
    public RoleID getRoleID() {
        return m_roleID;
    }

    /**
     * Is the role ID set from user configuration is a pre-defined role or not.
     * 
     * @return True if it is set from a pre-defined role.
     */
    public boolean isRolePreDefined() {
        // If the role is pre-defined, then it must be less than 1000.
        return m_roleID != null && ((Integer)m_roleID.getID()).intValue() < 1000;
    }

    /**
     * Set silo count allowed this user can associate.
     * 
     * @param siloCount
     *            Silo's allowed for this user
     */
    public void setSiloCount(int siloCount) {
        this.m_siloCount = siloCount;
    }

    /**
     * Get silo count allowed on this user.
     * 
     * @return the silo count for this user
     */
    public int getSiloCount() {
        return m_siloCount;
    }

    /**
     * Set default Silo ID for user.
     * 
     * @param siloID
     *            default Silo ID
     */
    public void setDefaultSiloID(String siloID) {
        this.m_defSiloID = siloID;
    }

    /**
     * Get default Silo ID user. This provides info for user based upon Silo
     * default allocation.
     * 
     * @return String
     */
    public String getDefaultSiloID() {
        return m_defSiloID;
    }
    
    public ThemeType getThemeType() {
        return m_themeType;
    }
    
    public void setThemeType(ThemeType themeType) {
        m_themeType = themeType; 
    }
    
    public String getCustomRoleName() {
        return m_customRoleName;
    }

    public void setCustomRoleName(String name) {
        m_customRoleName = name;
    }

    public boolean isSaveCustomRole() {
        return m_saveCustomRole;
    }

    public void setSaveCustomRole(boolean saveCustomRole) {
        m_saveCustomRole = saveCustomRole;
    }

    public void setNotificationPreferences(ProductNotificationPreferences pnp) {
        m_notificationPreferences = pnp;
    }
    public ProductNotificationPreferences getNotificationPreferences() {
        return m_notificationPreferences;
    }

    /**
     * Create an AppUser from this configuration.
     */
    public AppUser toAppUser(SiloID siloId, Collection<AuthenticationSource> authSources, boolean superUser) {
        AppUser user = new AppUser();

        // The default silo is copied only when one is set.
        if (getDefaultSiloID() != null) {
            user.setDefaultSiloID(new SiloID(getDefaultSiloID()));
        }

        // NEW_USER_ID and any other ID of 0 or less leave the AppUser without an ID.
        if (getUserID() > 0) {
            user.setID(new UserID(getUserID()));
        }
        
        if (getAuthSource() > 0) {
            int authSrcID = getAuthSource();
            // If several sources match, the last one wins. If none matches, no authenticator is
            // set on the user.
            for (AuthenticationSource as : authSources) {
                if (as.getID().getID().equals(authSrcID)) {
                    user.setAuth(as.getAuthenticatorName(), as.getAuthenticatorType());
                }
            }
        }
        // Only login name, full name, email and the disabled flag are copied. Passwords, roles,
        // privileges, locales and theme are not.
        user.setLoginName(getName());
        user.setFullName(getFullName());
        user.setEmail(getEmail()); 
        user.setDisabled(isDisabled());
        // The super-user flag comes from the argument, not from this configuration's role.
        user.setSuperUser(superUser);
        
        return user;

    }
    
}
