package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.legacy.MVCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;
import com.belbeno.nexpose.user.UserService;

import java.io.IOException;
import java.util.Locale;

import net.sf.json.JSONObject;

/**
 * Loads the core localized JSON resources for the user's locale and exposes them, together with the
 * current locale's language tag, as request attributes.
 */
public class UserPrefLocalizedResources extends NexTagSupport
{

    @Override
    public void doTag() throws IOException
    {
        setup();

        // Attempt to load the user's language preferences
        Locale currentLocale = ILocaleProvider.DEFAULT_LOCALE;
        // Any failure reading the locale, including an Error, is logged at debug and leaves the
        // default locale in place.
        if (SecurityContextHolderFacade.isAuthenticated()) {
            try {
                final UserService userService = NexsharedAvoidUsingMeBeanProvider.getUserService();
                if (userService != null) {
                    currentLocale = userService.getUserLocale();
                }
            } catch (Throwable t) {
                LoggerConstants.DEFAULT_LOGGER.debug("Unable to load the user's locale for initializing localized resources", t);
            }
        }

        // Read in the JSON content to use for i18n
        JSONObject i18nResources = null;
        // If loading fails, i18nResources stays null and is still published, so pages must handle
        // a null attribute.
        try {
            i18nResources = MVCAvoidUsingMeBeanProvider.getLocalizedResourceLoader().load(currentLocale);
        } catch (Throwable t) {
            LoggerConstants.DEFAULT_LOGGER.error("Encountered an error loading JSON resource files in locale {}.",
                    currentLocale.toLanguageTag(), t);
        }

        // Published as a language tag, e.g. "en-US" for Locale.US.
        m_request.setAttribute("currentLocale", currentLocale.toLanguageTag());
        m_request.setAttribute("i18nResources", i18nResources);

    }

}
