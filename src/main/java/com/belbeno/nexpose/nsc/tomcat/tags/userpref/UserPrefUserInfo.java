/*
 * Writes an inline script defining document.nxp.user with the authenticated user's numeric ID,
 * admin flag, role name for the current silo and preferred help language. Nothing is written when
 * the request is unauthenticated. The helpers fall back instead of throwing: the role falls back
 * to an empty string and the language to the default locale's tag. Any exception while writing is
 * logged, not propagated.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;
import com.belbeno.util.StringUtils;

import java.util.Map;

public class UserPrefUserInfo extends NexTagSupport
{
    /**
     * Computed once from the default locale. It is used when no help-language preference is stored
     * or when the lookup fails.
     */
    private static final String DEFAULT_LANGUAGE_CODE = LocalizationUtils.toLanguageTag(ILocaleProvider.DEFAULT_LOCALE);

    @Override
    public void doTag()
    {
        setup();

        if (!SecurityContextHolderFacade.isAuthenticated()) {
            return;
        }

        try {
            User user = SecurityContextHolderFacade.getUser();
            int userID = user.getUserID();

            m_writer.write("<script type=\"text/javascript\">\n");
            m_writer.write("document.nxp = document.nxp || {};\n");
            m_writer.write("document.nxp.user= {");
            // The ID is numeric, so it is written without escaping, though it is emitted as a
            // quoted string.
            m_writer.write("id: '" + Integer.toString(userID));
            m_writer.write("',");
            m_writer.write("isAdmin: ");
            m_writer.write(Boolean.toString(user.isAdmin()));
            m_writer.write(",");
            m_writer.write("role: '");
            // The role and language are escaped because each is placed inside a single-quoted
            // JavaScript string.
            m_writer.write(StringUtils.javaScriptEscape(getRoleName(user)));
            m_writer.write("',");
            m_writer.write("language: '");
            m_writer.write(StringUtils.javaScriptEscape(getPreferredLanguage(user)));
            m_writer.write("'");
            m_writer.write("};\n");
            m_writer.write("</script>\n");
            m_writer.flush();
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to print out user info for the session", e);
        }
    }

    private String getRoleName(User user)
    {
        try {
            // The role is resolved for the current silo ID. A null name or any exception gives an
            // empty string.
            String roleName = user.getRole(SecurityContextHolderFacade.getSiloID());
            return (roleName != null) ? roleName : "";
        }
        catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to get user's role name", e);
            return "";
        }
    }

    private String getPreferredLanguage(User user)
    {
        String lang = DEFAULT_LANGUAGE_CODE;

        try {
            String key = "locale.help-default";
            // Preferences are fetched for this one key only, and the default stays unless the
            // returned map contains it. Example: no "locale.help-default" entry leaves
            // DEFAULT_LANGUAGE_CODE.
            Map<String, String> prefs =
                    NexsharedAvoidUsingMeBeanProvider.getUserService().getPreferences(user.getID(), key);
            if (prefs.containsKey(key)) {
                lang = prefs.get(key);
            }
        }
        catch (Exception e) {
            // A failed lookup is logged at debug level and keeps the default language.
            LoggerConstants.DEFAULT_LOGGER.debug("Error while loading user preferences for help language.", e);
        }

        return lang;
    }
}
