/*
 * Keeps HTTP sessions in step with configuration and user state. Spring application events set the
 * inactivity timeout of each new or re-identified session from NSC configuration, and on
 * destruction close every session attribute that is AutoCloseable. User callbacks come from the
 * Guava event bus for disabled users and through IUserListener for removed users. Each looks up
 * that login name's sessions in the registry and invalidates those still backed by an HttpSession.
 * The constructor registers the listener on the event bus, so events arrive as soon as the
 * instance is built.
 */
package com.belbeno.nexpose.nsc.web.security;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.events.domain.UserEvent;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.user.IUserListener;
import com.belbeno.spring.security.session.HttpSessionAwareSessionRegistry;
import com.belbeno.spring.security.session.HttpSessionIDChangeEvent;
import com.belbeno.usermanage.PrincipalUser;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.web.session.HttpSessionCreatedEvent;
import org.springframework.security.web.session.HttpSessionDestroyedEvent;

/**
 * Class used to maintain session timeouts, close session resources and invalidate sessions
 */
public class SessionListener implements ApplicationListener<ApplicationEvent>, IUserListener {

    /**
     * Registry that maps a principal to its session records and each session id back to its
     * HttpSession.
     */
    private HttpSessionAwareSessionRegistry<?> m_sessionRegistry;

    /**
     * Listen for session events and maintain the configured session timeout for new sessions.
     *
     * @param sessionRegistry The session registry in use
     * @param eventBus The global event bus in use
     */
    public SessionListener(final HttpSessionAwareSessionRegistry<?> sessionRegistry, final EventBus eventBus) {
        // Registering on the bus is what routes UserEvent posts to the @Subscribe method
        // onUserEvent.
        m_sessionRegistry = (HttpSessionAwareSessionRegistry)Contracts.nonNullValue(sessionRegistry, "session registry");
        eventBus.register(this);
    }

    /**
     * Only disabled users are acted on; other UserEvents are ignored. A PrincipalUser built from
     * the login name is the key for the session lookup.
     */
    @Subscribe
    public void onUserEvent(final UserEvent userEvent) {
        AppUser user = userEvent.getUser();
        if (user.isDisabled()) {
            List<SessionInformation> sessions = m_sessionRegistry.getAllSessions(new PrincipalUser(user.getLoginName()), true);
            for (SessionInformation session : sessions) {
                // A registry entry may no longer have an HttpSession behind it; those entries are
                // skipped.
                HttpSession httpSession = m_sessionRegistry.getSession(session.getSessionId());
                if (httpSession != null) {
                    httpSession.invalidate();
                }
            }
        }
    }

    /**
     * Unrelated application events match none of the branches and have no effect.
     */
    @Override
    public void onApplicationEvent(final ApplicationEvent appEvent) {
        // If a session is created, set the configured timeout in seconds
        if (appEvent instanceof HttpSessionCreatedEvent) {
            // Lets set the max inactive interval for a session
            ((HttpSessionCreatedEvent)appEvent).getSession().setMaxInactiveInterval(NSC.getConfig().getSessionTimeout());
        } else if (appEvent instanceof HttpSessionIDChangeEvent) {
            // Set the timeout on the session after its ID changes
            ((HttpSessionIDChangeEvent)appEvent).getSession().setMaxInactiveInterval(NSC.getConfig().getSessionTimeout());
        } else if (appEvent instanceof HttpSessionDestroyedEvent) {
            // Attributes are closed but not removed. A failure closing one is logged with its name
            // and the loop continues; for example, if the first of two AutoCloseable attributes
            // throws, the second is still closed.
            HttpSession session = ((HttpSessionDestroyedEvent)appEvent).getSession();
            Enumeration<String> attributeNames = session.getAttributeNames();
            while (attributeNames.hasMoreElements()) {
                String key = attributeNames.nextElement();
                Object value = session.getAttribute(key);
                if (value instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable)value).close();
                    } catch (Exception e) {
                        LoggerConstants.DEFAULT_LOGGER.warn("Failed to automatically close session resource {}.", key, e);
                    }
                }
            }
        }
    }

    /**
     * Same lookup and invalidation as onUserEvent, but unconditional, because the user no longer
     * exists.
     */
    public void userRemoved(final String loginName) {
        List<SessionInformation> sessions = m_sessionRegistry.getAllSessions(new PrincipalUser(loginName), true);
        for (SessionInformation session : sessions) {
            HttpSession httpSession = m_sessionRegistry.getSession(session.getSessionId());
            if (httpSession != null) {
                httpSession.invalidate();
            }
        }

    }
}
