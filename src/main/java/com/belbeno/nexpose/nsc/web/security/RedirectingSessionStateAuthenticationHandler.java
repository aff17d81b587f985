/*
 * Handles the outcome of a login attempt by writing a JSON body and a status code instead of
 * issuing a plain redirect. On success it stores the user, user id and silo id in the HTTP session
 * and sets the locale from the user's saved preference. It then picks a redirect target from the
 * saved request, the maintenance state and the user's authorities, and reports it as
 * "redirectURI". On failure it maps the exception type to a status: ambiguous logins get 401 with
 * the candidate login scopes, and expired passwords get 202 with a reset page or 500 with the
 * reset error. Every other failure gets 401.
 */
package com.belbeno.nexpose.nsc.web.security;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.nex.container.GrantedAuthorities;
import com.belbeno.nex.system.auth.UserManagerAuthenticationToken;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.nexpose.usermanage.AmbiguousLoginException;
import com.belbeno.usermanage.IPrincipal;
import com.belbeno.usermanage.LoginScope;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.util.WebUtils;

/**
 * Record the user in the session and write JSON responses for authentication success and failure
 */
public class RedirectingSessionStateAuthenticationHandler extends SimpleUrlAuthenticationSuccessHandler implements AuthenticationFailureHandler {
    /**
     * Supplies the default home, login and maintenance-mode pages used to choose the redirect
     * target.
     */
    private IVirtualHost m_virtualHost;
    /**
     * Holds the request saved before authentication; when one exists, its URL replaces the default
     * home page.
     */
    private RequestCache m_requestCache;
    private LocaleResolver m_localeResolver;
    private UserService m_userService;

    /**
     * Each collaborator is passed through Contracts.nonNullValue with a label, and the fields are
     * set only here.
     */
    @Autowired
    public RedirectingSessionStateAuthenticationHandler(final IVirtualHost virtualHost, final RequestCache requestCache,
                                                        final LocaleResolver localeResolver,
                                                        final UserService userService) {
        m_virtualHost = (IVirtualHost)Contracts.nonNullValue(virtualHost, "virtual host");
        m_requestCache = (RequestCache)Contracts.nonNullValue(requestCache, "request cache");
        m_localeResolver = (LocaleResolver)Contracts.nonNullValue(localeResolver, "locale resolver");
        m_userService = (UserService)Contracts.nonNullValue(userService, "user service");
    }

    /**
     * The cast assumes the authentication is always a UserManagerAuthenticationToken; any other
     * Authentication type throws ClassCastException here.
     */
    @Override
    public void onAuthenticationSuccess(final HttpServletRequest request,
                                        final HttpServletResponse response,
                                        final Authentication authentication) throws ServletException, IOException {
        UserManagerAuthenticationToken token = (UserManagerAuthenticationToken)authentication;
        WebUtils.setSessionAttribute(request, "nexpose.user", token.getUser());
        WebUtils.setSessionAttribute(request, "nexpose.user.id", token.getUserID());
        WebUtils.setSessionAttribute(request, "nexpose.silo.id", token.getSiloID());
        // The locale comes from the user's stored preference, or the default locale when that
        // lookup fails (see getUserLocale).
        m_localeResolver.setLocale(request, response, getUserLocale(token));

        // boot mode 2 is maintenance mode
        boolean isMaintenanceMode = NSC.getMaintenanceManager().getBootMode() == 2;
        // The maintenance flag is sent as the "mmode" response header, separate from the JSON
        // body.
        response.addHeader("mmode", Boolean.toString(isMaintenanceMode));
        JSONObject jsonResponse = new JSONObject();
        // "authUnavailable" is captured here, before unsetAuthServiceResolution runs further down,
        // so the response reflects the state from before this login.
        jsonResponse.put("authUnavailable", NSC.authServiceResolutionRequired());
        jsonResponse.put("sessionID", request.getSession().getId());

        // Precedence of the redirect target: the default home page, then the saved request's URL,
        // then maintenance handling, and finally the /insight/controls override for users without
        // the console authority, which beats everything else.
        String homePage = m_virtualHost.getDefaultHomePage();
        SavedRequest savedRequest = m_requestCache.getRequest(request, response);
        if (savedRequest != null) {
            homePage = savedRequest.getRedirectUrl();
        }

        // Example: if the saved request points at the maintenance page while boot mode is not 2,
        // the user gets the default login page. If boot mode is 2, the user gets the maintenance
        // page whatever was saved.
        if (!isMaintenanceMode && homePage.equals(m_virtualHost.getMaintenanceModePage())) {
            //If we intercepted the request for a maintenance mode related page but 
            //maintenance mode is not set, direct the user to the console default login page.
            homePage = m_virtualHost.getDefaultLoginPage();
        } else if (isMaintenanceMode) {
            homePage = m_virtualHost.getMaintenanceModePage();
        }

        boolean fDefaultHomePage = true;
        // Every authority is checked, and a single match with the security console authority
        // clears the flag.
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            if (authority.getAuthority().equals(GrantedAuthorities.SECURITY_CONSOLE_AUTHORITY.getAuthority())) {
                fDefaultHomePage = false;
            }
        }
        if (fDefaultHomePage) {
            // Users without the security console authority are sent to the Insight controls page.
            homePage = "/insight/controls";
        }
        // redirectURI is omitted from the JSON when no page was resolved.
        if (homePage != null) {
            jsonResponse.put("redirectURI", homePage);
        }

        // The screen resolution sent with the login form is echoed back as a "resolution" cookie;
        // a missing or empty value sets no cookie.
        String resolution = request.getParameter("screenresolution");
        if (resolution != null && !resolution.isEmpty()) {
            Cookie cookie = new Cookie("resolution", resolution);
            response.addCookie(cookie);
        }

        // Only console users whose Referer header contains "login.jsp" get their
        // "hasSeenNotifications" preference reset.
        if (!fDefaultHomePage) {
            if (request.getHeader("referer") != null && request.getHeader("referer").contains("login.jsp")) {
                setLoginNotificationPref(token);
            }
        }

        // Clears the auth-service resolution flag for the source that authenticated this
        // principal.
        NSC.unsetAuthServiceResolution(((IPrincipal)token.getPrincipal()).getAuthenticationSource());
        response.getWriter().write(JSONObject.fromObject(jsonResponse).toString());
        response.setStatus(HttpServletResponse.SC_OK);

        // Removes authentication-failure attributes left in the session by earlier failed
        // attempts.
        super.clearAuthenticationAttributes(request);
    }

    /**
     * The JSON body always carries "authUnavailable"; only the status, headers and extra keys
     * depend on the exception type.
     */
    @Override
    public void onAuthenticationFailure(final HttpServletRequest request,
                                        final HttpServletResponse response,
                                        final AuthenticationException exception) throws IOException, ServletException {
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("authUnavailable", NSC.authServiceResolutionRequired());
        if (exception instanceof AmbiguousLoginException) {
            SortedSet<LoginScope> loginspaces = ((AmbiguousLoginException)exception).getLoginScopes();
            // Scope names are escaped as XML entities in place before serialization, which changes
            // the LoginScope objects held by the exception's set.
            loginspaces.forEach((loginScope) -> loginScope.setScopeName(XmlTreeWalker.convertToXmlEntities(loginScope.getScopeName())));
            jsonResponse.put("loginScopes", loginspaces);
            // "siloParam" names nexposeccsiloid, the parameter that
            // RequestAuthenticationDetailsSource reads when no "Silo" header is present.
            jsonResponse.put("siloParam", "nexposeccsiloid");
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        } else if (exception instanceof PasswordExpirationException) {
            PasswordExpirationException passwordExpirationException = (PasswordExpirationException) exception;

            //if is not Reset Attempt, redirect to the reset password page, else, error message from a failed reset instead.
            if (!passwordExpirationException.isResetAttempt()) {
                // This branch relies on the exception having been built with the LoginScope
                // constructor, because the Boolean constructor leaves the scope null.
                response.setStatus(HttpStatus.ACCEPTED.value());
                response.setHeader("Location", NSC.getWebManager().getResetPasswordPage());
                response.setHeader("siloID", passwordExpirationException.getLoginScope().getScopeID().getID());
            } else {
                //ResetAttempt
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
                // Reset failures carry their message in an "errorMessage" header, and the JSON
                // body then holds only authUnavailable.
                response.addHeader("errorMessage", passwordExpirationException.getMessage());
            }
        } else {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        }
        response.getWriter().write(JSONObject.fromObject(jsonResponse).toString());
    }

    /**
     * Runs the preference lookup synchronously as a SiloTask bound to the token's silo and user
     * ids. Any Throwable is logged with silo and user context and replaced by
     * ILocaleProvider.DEFAULT_LOCALE.
     */
    private Locale getUserLocale(final UserManagerAuthenticationToken token) {
        Locale userLocale = null;
        try {
            userLocale = new SiloTask<Locale>("locale-preference", token.getSiloID(), token.getUserID(),
                            () -> m_userService.getUserLocale()).runSynchronously();
        } catch (Throwable t) {
            LoggerConstants.DEFAULT_LOGGER.warn(LogMessageBuilder.log("Unable to determine locale preference for user.").with(LogContext.context(
                            token.getSiloID()), LogContext.context(token.getUserID())));
            userLocale = ILocaleProvider.DEFAULT_LOCALE;
        }
        return userLocale;
    }

    /**
     * Saves a one-entry preference map setting "hasSeenNotifications" to "false"; failures are
     * only logged, so the login response is unaffected.
     */
    private void setLoginNotificationPref(final UserManagerAuthenticationToken token) {
        try {
            new SiloTask<Void>("login-notification-preference", token.getSiloID(), token.getUserID(), () -> {
                Map<String, String> map = new HashMap<>();
                map.put("hasSeenNotifications", "false");
                m_userService.savePreferences(token.getUserID(), map);
                return null;
            }).runSynchronously();

        } catch (Throwable t) {
            LoggerConstants.DEFAULT_LOGGER.warn(LogMessageBuilder.log("Failed to set login notification preference.").with(LogContext.context(token.getSiloID()),
                            LogContext.context(token.getUserID())));
        }
    }
}
