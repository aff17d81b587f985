/*
 * Serves help pages under /help. For an OEM configuration it redirects to the help URL from the
 * product info provider; otherwise it maps the decoded request path into
 * htroot/help/enterprise/<language> under the NSC root directory. The language comes from the
 * user's locale.help-default preference and falls back to the default locale's tag. A missing page
 * is retried as .htm and then in the default language, and a file whose canonical path lies
 * outside the help directory gets a 404.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.oem.OEMConfigProvider;
import com.belbeno.nexpose.nsc.product.info.ConsoleProductInfoProvider;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.FileSystemResource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@PrivateAPI
public class HelpController extends BaseController
{
    private ConsoleProductInfoProvider m_consoleProductInfoProvider;
    private OEMConfigProvider m_oemConfigProvider;

    /**
     * Returns this so setters can be chained.
     */
    public HelpController setOemConfigProvider(OEMConfigProvider oemConfigProvider)
    {
        this.m_oemConfigProvider = Contracts.nonNullValue(oemConfigProvider, "oem config provider");

        return this;
    }

    /**
     * No non-null contract; the provider is read only in the OEM branch.
     */
    public HelpController setConsoleProductInfoProvider(ConsoleProductInfoProvider consoleProductInfoProvider)
    {
        this.m_consoleProductInfoProvider = consoleProductInfoProvider;

        return this;
    }

    @OverrideTypeRequestMapping
    @ResponseBody
    @RequestMapping(value = "/help/**", method = { RequestMethod.GET, RequestMethod.HEAD })
    public FileSystemResource getHelpPage(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Drops the five-character "/help" prefix and URL-decodes the rest as UTF-8; for example,
        // /help/user%20guide.html gives /user guide.html. Decoding happens before the
        // canonical-path check, so encoded ../ sequences are resolved by that check.
        String path = URLDecoder.decode(request.getRequestURI().substring("/help".length()), "UTF-8");

        String defaultHelpLanguage = LocalizationUtils.toLanguageTag(ILocaleProvider.DEFAULT_LOCALE);
        String helpLanguage = getPreferredLanguage(defaultHelpLanguage);

        File file;
        File helpDir;

        // OEM consoles never read from the local help tree; the redirect uses the raw request URI
        // and the chosen language.
        if (m_oemConfigProvider.getOEMConfig().isOEM())
        {
            response.sendRedirect(m_consoleProductInfoProvider.getHelpURL(request.getRequestURI(), helpLanguage));
            return null;
        }
        else
        {
            helpDir = new File(NSC.getRootDir(),
                    "htroot" + File.separator + "help" + File.separator + "enterprise");
            File helpLanguageDir = new File(helpDir, helpLanguage);
            file = new File(helpLanguageDir, path);

            // if an html file is missing, then try an htm file
            if (!file.isFile() && path.endsWith(".html"))
            {
                // replaceAll takes a regex with an escaped dot and replaces every ".html" in the
                // path, not only the suffix; for example, /a/index.html becomes /a/index.htm.
                path = path.replaceAll("\\.html", ".htm");

                file = new File(helpLanguageDir, path);
            }

            // Retries in the default language with the path as it may have been rewritten to .htm
            // above; this is skipped when the preferred language is already the default.
            if (!file.isFile() && !helpLanguage.equals(defaultHelpLanguage))
            {
                File helpDefaultLanguageDir = new File(helpDir, defaultHelpLanguage);
                file = new File(helpDefaultLanguageDir, path);
            }
        }

        // refuse paths that resolve outside the help directory
        if (!file.getCanonicalPath().startsWith(helpDir.getCanonicalPath() + File.separator))
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        // A file that passed the check may still not exist; it is returned as a resource either
        // way.
        return new FileSystemResource(file);
    }

    /**
     * Returns the user's locale.help-default preference, or defaultHelpLanguage when the user is
     * not authenticated, the preference is absent or null, or loading fails.
     */
    private String getPreferredLanguage(String defaultHelpLanguage)
    {
        String preferredLanguage = null;

        try
        {
            if (SecurityContextHolderFacade.isAuthenticated())
            {
                User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();
                // Preferences are fetched with the pattern "locale%", and the loop keeps the value
                // of the exact key locale.help-default.
                Map preferences = NexsharedAvoidUsingMeBeanProvider.getUserService()
                        .getPreferences(user.getID(), "locale%");
                for (Iterator i = preferences.keySet().iterator(); i.hasNext(); )
                {
                    String key = (String) i.next();
                    if (key.equals("locale.help-default"))
                    {
                        preferredLanguage = (String) preferences.get(key);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged only at debug level, and the finally block still supplies the
            // default.
            LoggerConstants.DEFAULT_LOGGER.debug("Error while loading user preferences for help language.", e);
        }
        finally
        {
            // Because this runs in finally, the result is non-null even after an exception.
            if (preferredLanguage == null)
            {
                preferredLanguage = defaultHelpLanguage;
            }
        }

        return preferredLanguage;
    }
}
