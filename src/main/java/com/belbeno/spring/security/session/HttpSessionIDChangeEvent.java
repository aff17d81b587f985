package com.belbeno.spring.security.session;

import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationEvent;

/**
 * Published when the ID of an HTTP session changes, such as on login.
 */
public class HttpSessionIDChangeEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final String m_oldSessionId;

    public HttpSessionIDChangeEvent(HttpSession session, String oldSessionId) {
        super(session);
        m_oldSessionId = oldSessionId;
    }

    public HttpSession getSession() {
        return (HttpSession) getSource();
    }

    public String getOldSessionId() {
        return m_oldSessionId;
    }
}
