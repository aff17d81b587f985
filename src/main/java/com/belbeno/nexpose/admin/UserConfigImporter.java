/*
 * Rebuilds a UserConfig from XML shaped like UserConfigExporter's output, as a SAXReflectImporter
 * subclass. reset() must run first to create a fresh UserConfig in m_config. The start_ handlers
 * then fill that config in place: the User (or UserConfig) element sets the scalar fields and
 * privileges, each site and group element appends an id, and Notifications replaces the
 * notification preferences. getUserConfig() returns the filled result. Validation failures raise
 * SAXParseException with m_locator, except a bad enabled value, which raises
 * IllegalArgumentException.
 */
package com.belbeno.nexpose.admin;

import com.google.common.base.Strings;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nex.system.rbac.privilege.IPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.user.ProductNotificationPreferences;
import com.belbeno.xml.SAXReflectImporter;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Import/Serializer for User Config.
 * 
 */
public class UserConfigImporter extends SAXReflectImporter {

    /** Config holder */
    protected UserConfig m_config;

    @Override
    public void reset() {
        // The parent's state is reset before the config is replaced, so one importer instance does
        // not carry values over between parses.
        super.reset();
        m_config = new UserConfig();
    }

    /**
     * Return the config.
     * @return User config.
     */
    public UserConfig getUserConfig() {
        // Returns the same object the handlers mutate; it is null until reset() has run.
        return m_config;
    }

    /**
     * Start tag for the config object.
     * @param _attributes The XML attributes.
     * @throws SAXException
     */
    public final void start_UserConfig(Attributes _attributes) throws SAXException {
        // A UserConfig element is handled exactly like a User element.
        start_User(_attributes);
    }

    /**
     * Start tag for the user object.
     * @param _attributes The XML attributes.
     * @throws SAXException
     */
    public final void start_User(Attributes _attributes) throws SAXException {
        // id is required; a non-numeric value fails in Integer.parseInt with NumberFormatException
        // rather than SAXParseException.
        String temp = _attributes.getValue("id");
        if ((temp == null) || (temp.length() == 0)) {
            throw new SAXParseException("User must have an id", m_locator);
        }
        m_config.setUserID(Integer.parseInt(temp));

        // Load role or roleName
        temp = _attributes.getValue("role");
        String tempRoleName = _attributes.getValue("role-name");
        // Exactly one of role and role-name must be present, and an empty value counts as absent.
        // For example, role="3" with role-name="" is accepted as role 3.
        boolean hasRole = (temp != null && !temp.isEmpty()) ? true : false;
        boolean hasRoleName = (tempRoleName != null && !tempRoleName.isEmpty()) ? true : false;
        if ((hasRole && hasRoleName) || (!hasRole && !hasRoleName)) {
            throw new SAXParseException("Role or role-name must be specified, but not both", m_locator);
        }
        if (hasRoleName) {
            m_config.setRoleName(new RoleName(tempRoleName));
        } else {
            // The numeric role is kept as the predefined role id. For a custom role, the exporter
            // writes the custom-role id here and the real id in hiddenRole, which is read next.
            m_config.setPreDefRoleID(new RoleID(Integer.valueOf(temp)));
        }

        // Load hidden role
        temp = _attributes.getValue("hiddenRole");
        if (temp != null && temp.length() > 0) {
            // hiddenRole is optional; when it is absent, the config's role id is left unchanged.
            m_config.setRoleID(new RoleID(Integer.valueOf(temp)));
        }

        temp = _attributes.getValue("authsrcid");
        if ((temp == null) || (temp.length() == 0)) {
            throw new SAXParseException("User must have an authentication source id", m_locator);
        }
        // authsrcid is required, but -1, which the exporter writes when there is no source, parses
        // and is stored as is.
        int authSrcId = Integer.parseInt(temp);
        m_config.setAuthSource(authSrcId);

        // Load name and full name
        temp = _attributes.getValue("name");
        // The empty check runs before trim, so a name made only of spaces passes and is stored as
        // an empty string; the full name below behaves the same.
        if ((temp == null) || (temp.isEmpty())) {
            throw new SAXParseException("User must have a name", m_locator);
        }
        m_config.setName(temp.trim());
        temp = _attributes.getValue("fullname");
        if ((temp == null) || (temp.isEmpty())) {
            throw new SAXParseException("User must have a full name", m_locator);
        }
        m_config.setFullName(temp.trim());

        // Load email and the all sites / all groups flags
        String email = _attributes.getValue("email");
        // Email is stored unchecked and is null when the attribute is absent.
        m_config.setEmail(email);

        temp = _attributes.getValue("allSites");
        if (temp != null && temp.length() > 0) {
            // Boolean.valueOf gives true only for "true", ignoring case; "1" or "yes" become
            // false. An absent attribute leaves the flag untouched.
            m_config.setAllDomainObjectsFlag(Boolean.valueOf(temp), PrivilegeScope.SITE);
        }

        temp = _attributes.getValue("allGroups");
        if (temp != null && temp.length() > 0) {
            m_config.setAllDomainObjectsFlag(Boolean.valueOf(temp), PrivilegeScope.GROUP);
        }

        //Load privileges
        IPrivileges privs = null;
        // Only the exact value "1" adds a privilege, into the set for that privilege's own scope.
        // If the config has no set for that scope, the privilege is skipped. "0" or an absent
        // attribute adds nothing and removes nothing.
        for (final Privilege priv : Privilege.values()) {
        	temp = _attributes.getValue(priv.getXMLName());
        	if (temp != null && temp.length() > 0 && "1".equals(temp)) {
        		privs = m_config.getPrivileges(priv.getScope().getID());
        		if (privs != null) {
        			privs.addPrivilege(priv);
        		}
        	}
        }


        temp = _attributes.getValue("password");
        // Password and old password are set only when non-empty.
        if ((temp != null) && (temp.length() != 0)) {
            m_config.setPassword(temp);
        }

        temp = _attributes.getValue("oldPassword");
        if (temp != null && temp.length() != 0) {
            m_config.setOldPassword(temp);
        }

        temp = _attributes.getValue("token");
        if (null != temp) {
            // Removes all whitespace, undoing the exporter's grouping: "ABCD EFGH IJ" becomes
            // "ABCDEFGHIJ". An absent token is stored as null.
            temp = temp.replaceAll("\\s", "");
        }
        m_config.setToken(temp);

        temp = _attributes.getValue("enabled");
        // A missing enabled attribute means enabled; any value other than "0" or "1" throws.
        if ((temp == null) || (temp.equals("1"))) {
            m_config.setDisabled(false);
        } else {
            if ((temp.equals("0"))) {
                m_config.setDisabled(true);
            } else {
                throw new IllegalArgumentException("Enabled must be 0 (not enabled) or 1 (enabled)");
            }
        }

        // Whether the user must reset the password
        temp = _attributes.getValue("passwordForce");
        // Only "1" or "0" changes the reset flag; any other value keeps the config's current
        // setting.
        if ("1".equals(temp)) {
            m_config.setPasswordResetRequired(true);
        } else if ("0".equals(temp)) {
            m_config.setPasswordResetRequired(false);
        }

        // Set default help locale
        String helpLocaleTag = _attributes.getValue("defaultHelpLocale");
        // toLocale is called even when the attribute is missing, and its result is stored either
        // way; the report locale follows the same rule.
        Locale helpLocale = LocalizationUtils.toLocale(helpLocaleTag);
        m_config.setDefaultLocale(helpLocale);

        // Set default report locale
        String reportLocaleTag = _attributes.getValue("defaultReportLocale");
        Locale reportsLocale = LocalizationUtils.toLocale(reportLocaleTag);
        m_config.setReportsDefaultLocale(reportsLocale);

        // Set the theme type
        final String themeTypeString = _attributes.getValue("themeType");
        if (!Strings.isNullOrEmpty(themeTypeString)) {
            // The theme is set only for a non-empty value, which ThemeType.toEnum converts.
            ThemeType themeType = ThemeType.toEnum(themeTypeString);
            m_config.setThemeType(themeType);
        }

        String defaultSiloID = _attributes.getValue("defaultSilo");

        // "none" means no default silo
        if (defaultSiloID != null && !defaultSiloID.isEmpty() && !defaultSiloID.equals("none")) {
            m_config.setDefaultSiloID(defaultSiloID);
        }

        String saveCustomRole = _attributes.getValue("saveCustomRole");
        if ("1".equals(saveCustomRole)) {
            // saveCustomRole is set before the name is validated, so a rejected name leaves the
            // flag true in m_config.
            m_config.setSaveCustomRole(true);
            String customRoleName = _attributes.getValue("customRoleName");
            String pattern= "[a-zA-Z0-9 ]*";
            // The blank check must come first, because the pattern also matches "" and all-space
            // strings. With both checks, "Ops Team 2" is accepted and "Ops-Team" is rejected.
            if (null == customRoleName || customRoleName.trim().equals("")) {
                throw new SAXParseException("Custom role must have a role name", m_locator);
            } else if(!customRoleName.matches(pattern)) {
            	throw new SAXParseException("Role name cannot contain special characters", m_locator);
            } else {
                m_config.setCustomRoleName(customRoleName);
            }
        }
    }

    /**
     * Start tag for a site.
     * @param _attributes The XML attributes.
     * @throws SAXException
     */
    public final void start_site(Attributes _attributes) throws SAXException {
        String temp = _attributes.getValue("id");
        if ((temp == null) || (temp.length() == 0)) {
            throw new SAXParseException("Site must have an id", m_locator);
        }
        // The id is appended to the config's sites; a non-numeric id throws NumberFormatException.
        m_config.addSite(Integer.parseInt(temp));
    }

    /**
     * Start tag for a group.
     * @param _attributes The XML attributes.
     * @throws SAXException
     */
    public final void start_group(Attributes _attributes) throws SAXException {
        String temp = _attributes.getValue("id");
        if ((temp == null) || (temp.length() == 0)) {
            throw new SAXParseException("Group must have an id", m_locator);
        }
        // Same rule as sites: the group id is required and appended.
        m_config.addGroup(Integer.parseInt(temp));
    }

    /**
     * Start tag for a notification
     * @param _attributes The XML attributes.
     */
    public final void start_Notifications(Attributes _attributes) {
        //Show notifications after login
        String showAfterLogin = _attributes.getValue("showAfterLogin");
        String productUpdates = _attributes.getValue("productUpdates");
        String contentUpdates = _attributes.getValue("contentUpdates");
        String reporting = _attributes.getValue("reporting");
        String cloudConnectivity = _attributes.getValue("cloudConnectivity");
        String diskSpace = _attributes.getValue("diskSpace");
        String discoveryConnections = _attributes.getValue("discoveryConnections");

        // The whole preferences object is replaced, so an absent attribute becomes false rather
        // than keeping an earlier value.
        ProductNotificationPreferences notificationPreferences = new ProductNotificationPreferences();
        notificationPreferences.setShowNotificationsAfterLogin("1".equalsIgnoreCase(showAfterLogin));
        notificationPreferences.setProductUpdates("1".equalsIgnoreCase(productUpdates));
        notificationPreferences.setContentUpdates("1".equalsIgnoreCase(contentUpdates));
        notificationPreferences.setCloudConnectivity("1".equalsIgnoreCase(cloudConnectivity));
        notificationPreferences.setDiskSpace("1".equalsIgnoreCase(diskSpace));
        notificationPreferences.setDiscoveryConnections("1".equalsIgnoreCase(discoveryConnections));
        notificationPreferences.setReporting("1".equalsIgnoreCase(reporting));

        m_config.setNotificationPreferences(notificationPreferences);

    }
}
