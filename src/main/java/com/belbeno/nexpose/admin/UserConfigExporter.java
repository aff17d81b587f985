/*
 * Builds the XML text for one user's configuration. The output is a single User element whose
 * attributes carry ids, names, role ids, scope flags, the two-factor token, default locales, the
 * theme and one 0/1 value per privilege, followed by Sites, Groups and Notifications child
 * elements. A null user or null silo access config does not stop the export; each affected field
 * falls back to a placeholder such as -1, an empty value, "none", false or 0. Data comes from the
 * passed-in repositories and user service, and the attribute names match those read back by
 * UserConfigImporter in the same package.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.auth.AuthenticatorRepository;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.Privileges;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nex.system.user.ProductNotificationPreferences;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Export/Serializer for User Config.
 * 
 */
public class UserConfigExporter {

    /**
     * Export the user.
     * @param _user The user
     * @param _siloAccessCfg The silo access configuration
     * @param _userService The user service
     * @param _authenticatorRepository The authenticator repository
     * @param _assetGroupRepository The asset group repository
     * @param _siteRepository The site repository
     * @return XML representation of the user.
     * @throws IOException
     * @throws UserServiceException 
     */
    public String export(AppUser _user, SiloAccessConfig _siloAccessCfg, UserService _userService, AuthenticatorRepository _authenticatorRepository, AssetGroupRepository _assetGroupRepository, SiteRepository _siteRepository) throws IOException, UserServiceException {

        // Looks up the authentication source by the user's auth name; it stays null for a null
        // user, so authsrcid is written as -1.
        AuthenticationSource authSrc = (_user == null) ? null : _authenticatorRepository.getAuthenticator(_user.getAuthName());

        Locale helpLocale = null;
        Locale reportsLocale = null;

        // The theme belongs to the user making the current request, not to the exported user; it
        // must be non-null because its name() is written further down.
        ThemeType themeType = _userService.getUserThemeType(NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().getID());

        if (_user != null) {
            // Of the preferences matched by "locale%", only the two exact keys below are used; any
            // other key is ignored, and a missing key leaves its locale null.
            Map<String, String> prefs = _userService.getPreferences(_user.getID(), "locale%");
            for (Map.Entry<String, String> pref : prefs.entrySet()) {
                String prefKey = pref.getKey();
                if (prefKey.equals("locale.help-default")) {
                    helpLocale = LocalizationUtils.toLocale(pref.getValue());
                }
                if (prefKey.equals("locale.reports-default")) {
                    reportsLocale = LocalizationUtils.toLocale(pref.getValue());
                }
            }
        }

        Role role = (_siloAccessCfg == null) ? null : _siloAccessCfg.getRole();

        StringBuilder xmlBuffer = new StringBuilder(512);
        xmlBuffer.append("<User");
        xmlBuffer.append(" id=\"");
        // ID objects are cast to Integer; -1 stands for no user.
        xmlBuffer.append(Integer.toString((_user == null) ? -1 : (Integer) _user.getID().getID()));
        xmlBuffer.append("\" authsrcid=\"");
        xmlBuffer.append(Integer.toString((authSrc == null) ? -1 : (Integer) authSrc.getID().getID()));
        xmlBuffer.append("\" name=\"");
        // Login name and full name pass through XmlTreeWalker.convertToXmlEntities before going
        // inside the quoted attribute; a null user gives an empty value.
        xmlBuffer.append(XmlTreeWalker.convertToXmlEntities((_user == null) ? "" : _user.getLoginName()));
        xmlBuffer.append("\" fullname=\"");
        xmlBuffer.append(XmlTreeWalker.convertToXmlEntities((_user == null) ? "" : _user.getFullName()));
        xmlBuffer.append("\" email=\"");
        String email = (_user == null) ? null : _user.getEmail();
        // A null email leaves the attribute empty (email="").
        if (email != null) {
            xmlBuffer.append(XmlTreeWalker.convertToXmlEntities(email));
        }
        xmlBuffer.append("\" enabled=\"");
        // "0" only when a user exists and is disabled; a null user is written as enabled.
        xmlBuffer.append((_user == null) ? "1" : ((_user.isDisabled() == true) ? "0" : "1"));
        xmlBuffer.append("\" role=\"");
        int roleToExport = -1;
        if (role != null) {
            // A user-defined custom role is exported as BuiltInRole.CUSTOM_ROLE_ID, while
            // hiddenRole below carries the role's own id. For example, a custom role with id 57
            // gives role set to the custom-role id and hiddenRole="57". The importer reads these
            // back as the predefined role id and the role id.
            roleToExport = (role.isUserDefinedCustom()) ? (Integer) BuiltInRole.CUSTOM_ROLE_ID.getID() : (role.getID() != null) ? (Integer) role.getID().getID() : -1;
        }
        xmlBuffer.append(Integer.toString(roleToExport));
        xmlBuffer.append("\" hiddenRole=\"");
        xmlBuffer.append(Integer.toString((role != null) ? (Integer) role.getID().getID() : -1));
        xmlBuffer.append("\" allSites=\"");
        xmlBuffer.append(Boolean.toString((_siloAccessCfg == null) ? false : _siloAccessCfg.isAllSites()));
        xmlBuffer.append("\" allGroups=\"");
        xmlBuffer.append(Boolean.toString((_siloAccessCfg == null) ? false : _siloAccessCfg.isAllGroups()));
        xmlBuffer.append("\" siloCount=\"");
        // Counts the user's silo access entries, 0 without a user.
        xmlBuffer.append(Integer.toString((_user == null) ? 0 : _user.getSiloAccess().size()));
        xmlBuffer.append("\" defaultSilo=\"");
        if (_user == null) {
            xmlBuffer.append("none");
        } else {
            xmlBuffer.append((_user.getDefaultSiloID() == null) ? "none" : _user.getDefaultSiloID().toString());
        }
        xmlBuffer.append("\" token=\"");
        try {
            // The user is passed even when null; any Throwable from the lookup or formatting
            // leaves the token attribute empty.
            String token = _userService.getTwoFactorAuthTokenSiloUser(_user);
            if (token == null) {
                token = "";
            } else {
                // add spaces every four characters
                token = token.replaceAll("(.{4})(?!$)", "$1 ");
            }
            // The lookahead stops a trailing space: "ABCDEFGHIJ" becomes "ABCD EFGH IJ", and
            // "ABCDEFGH" becomes "ABCD EFGH". The importer strips the spaces again.
            xmlBuffer.append(token);
        } catch (Throwable e) {
            xmlBuffer.append("");
        }
        xmlBuffer.append("\" defaultHelpLocale=\"");
        xmlBuffer.append(LocalizationUtils.toLanguageTag(helpLocale));
        xmlBuffer.append("\" defaultReportLocale=\"");
        xmlBuffer.append(LocalizationUtils.toLanguageTag(reportsLocale));
        xmlBuffer.append("\" themeType=\"");
        xmlBuffer.append(themeType.name());

        //Write global, site, and group scoped privileges

        for (final Privilege priv : Privilege.values()) {
        	// Each privilege uses the first scope that applies, tested in the order global, site,
        	// group. With a role, a privilege in none of these scopes is skipped entirely. Without
        	// a role, every privilege is written as "0".
        	Object privsCollection = null;
        	if (role != null) {
        		if (priv.isGlobalApplicable()) {
        			privsCollection = role.getGlobalPrivileges();
        		} else if (priv.isSiteApplicable()) {
        			privsCollection = role.getSitePrivileges();
        		} else if (priv.isAssetGroupApplicable()) {
        			privsCollection = role.getGroupPrivileges();
        		} else {
        			continue;
        		}
        	}
            // Each attribute opens by closing the previous one's quote, which is why the element
            // end below starts with a quote.
            xmlBuffer.append("\" ");
            xmlBuffer.append(priv.getXMLName());
            xmlBuffer.append("=\"");

            if (privsCollection == null) {
                xmlBuffer.append("0");
            } else {
                // Membership is tested on the privilege looked up by its id and scope.
                xmlBuffer.append(((Privileges) privsCollection).hasPrivilege(Privilege.getPrivilege(priv.getID(), priv.getScope())) ? "1" : "0");
            }
        }

        xmlBuffer.append("\">\n");

        xmlBuffer.append("<Sites>\n");
        if (_siloAccessCfg != null) {
            // With allSites, every site id in the repository is listed instead of the config's
            // explicit list. A null config writes an empty Sites element.
            if (_siloAccessCfg.isAllSites()) {
                Collection<SiteID> siteIDs = _siteRepository.getSiteIDs();
                for (SiteID siteID : siteIDs) {
                    xmlBuffer.append("<site id=\"");
                    xmlBuffer.append(Integer.toString((Integer) siteID.getID()));
                    xmlBuffer.append("\"/>");
                }
            } else {
                for (Integer siteID : _siloAccessCfg.getSites()) {
                    xmlBuffer.append("<site id=\"");
                    xmlBuffer.append(siteID.toString());
                    xmlBuffer.append("\"/>");
                }
            }
        }
        xmlBuffer.append("</Sites>\n");

        xmlBuffer.append("<Groups>\n");
        if (_siloAccessCfg != null) {
            // Same rule for groups: allGroups lists every asset group id from the repository.
            if (_siloAccessCfg.isAllGroups()) {
                Collection<AssetGroupID> groupIDs = _assetGroupRepository.getAssetGroupIDs();
                for (AssetGroupID groupID : groupIDs) {
                    xmlBuffer.append("<group id=\"");
                    xmlBuffer.append(Integer.toString(groupID.getID()));
                    xmlBuffer.append("\"/>");
                }
            } else {
                for (Integer groupID : _siloAccessCfg.getGroups()) {
                    xmlBuffer.append("<group id=\"");
                    xmlBuffer.append(groupID.toString());
                    xmlBuffer.append("\"/>");
                }
            }
        }
        xmlBuffer.append("</Groups>\n");

        ProductNotificationPreferences userNotificationPrefs;

        if (_user != null) {
            userNotificationPrefs = _userService.getProductNotificationPreferences(_user.getID());
        } else {
            // Without a user, a freshly constructed preferences object is exported, with whatever
            // defaults its constructor gives.
            userNotificationPrefs = new ProductNotificationPreferences();
        }

        xmlBuffer.append("<Notifications ");
        // Each notification flag is written as "1" or "0". The importer treats only "1", compared
        // case-insensitively, as true.
        xmlBuffer.append("showAfterLogin=\"" + ((userNotificationPrefs.showNotificationsAfterLogin()) ? "1" : "0") + "\" ");
        xmlBuffer.append("productUpdates=\"" + ((userNotificationPrefs.productUpdates()) ? "1" : "0") + "\" ");
        xmlBuffer.append("contentUpdates=\"" + ((userNotificationPrefs.contentUpdates()) ? "1" : "0") + "\" ");
        xmlBuffer.append("cloudConnectivity=\"" + ((userNotificationPrefs.cloudConnectivity()) ? "1" : "0") + "\" ");
        xmlBuffer.append("diskSpace=\"" + ((userNotificationPrefs.diskSpace()) ? "1" : "0") + "\" ");
        xmlBuffer.append("discoveryConnections=\"" + ((userNotificationPrefs.discoveryConnections()) ? "1" : "0") + "\" ");
        xmlBuffer.append("reporting=\"" + ((userNotificationPrefs.reporting()) ? "1" : "0") + "\" ");
        xmlBuffer.append("/>\n");

        // Nothing is written after the closing User tag.
        xmlBuffer.append("</User>\n");
        return xmlBuffer.toString();
    }

}
