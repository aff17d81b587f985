package com.belbeno.spring.security.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.web.session.HttpSessionCreatedEvent;

/**
 * A session registry that also keeps the HTTP sessions themselves, by ID, as the session events
 * report them.
 *
 * @param <A> the anonymizer type
 */
public class HttpSessionAwareSessionRegistry<A extends ISessionAnonymizer> implements SessionRegistry, ApplicationListener<ApplicationEvent> {

    protected final A m_sessionAnonymizer;
    private final SessionRegistryImpl m_registry = new SessionRegistryImpl();
    private final Map<String, HttpSession> m_sessions = new ConcurrentHashMap<>();

    public HttpSessionAwareSessionRegistry(A sessionAnonymizer) {
        m_sessionAnonymizer = sessionAnonymizer;
    }

    /**
     * @return the HTTP session of the ID, or null if it is not (or no longer) known
     */
    public HttpSession getSession(String sessionId) {
        return m_sessions.get(sessionId);
    }

    /**
     * @return the live HTTP sessions
     */
    public Collection<HttpSession> getHttpSessions() {
        return new ArrayList<>(m_sessions.values());
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof HttpSessionCreatedEvent) {
            HttpSession session = ((HttpSessionCreatedEvent) event).getSession();
            m_sessions.put(session.getId(), session);
        } else if (event instanceof HttpSessionIDChangeEvent) {
            HttpSessionIDChangeEvent change = (HttpSessionIDChangeEvent) event;
            m_sessions.remove(change.getOldSessionId());
            m_sessions.put(change.getSession().getId(), change.getSession());
            SessionInformation information = m_registry.getSessionInformation(change.getOldSessionId());
            if (information != null) {
                removeSessionInformation(change.getOldSessionId());
                registerNewSession(change.getSession().getId(), information.getPrincipal());
            }
        } else if (event instanceof SessionDestroyedEvent) {
            String sessionId = ((SessionDestroyedEvent) event).getId();
            m_sessions.remove(sessionId);
            removeSessionInformation(sessionId);
        }
    }

    @Override
    public List<Object> getAllPrincipals() {
        return m_registry.getAllPrincipals();
    }

    @Override
    public List<SessionInformation> getAllSessions(Object principal, boolean includeExpiredSessions) {
        return m_registry.getAllSessions(principal, includeExpiredSessions);
    }

    @Override
    public SessionInformation getSessionInformation(String sessionId) {
        return m_registry.getSessionInformation(sessionId);
    }

    @Override
    public void refreshLastRequest(String sessionId) {
        m_registry.refreshLastRequest(sessionId);
    }

    @Override
    public void registerNewSession(String sessionId, Object principal) {
        m_registry.registerNewSession(sessionId, principal);
    }

    @Override
    public void removeSessionInformation(String sessionId) {
        m_registry.removeSessionInformation(sessionId);
    }
}
