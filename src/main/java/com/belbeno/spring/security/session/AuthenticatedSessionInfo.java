package com.belbeno.spring.security.session;

import java.util.Date;
import java.util.Objects;

import javax.servlet.http.HttpSession;

/**
 * What is known of the HTTP session of an authenticated principal. Sessions order by creation,
 * the oldest first; expired ones last.
 */
public class AuthenticatedSessionInfo implements Comparable<AuthenticatedSessionInfo> {

    private final String m_sessionID;
    private final HttpSession m_session;

    public AuthenticatedSessionInfo(String sessionID, HttpSession session) {
        m_sessionID = sessionID;
        m_session = session;
    }

    public String getSessionID() {
        return m_sessionID;
    }

    /**
     * @return when the session was created, null once it has expired
     */
    public Date getCreatedDate() {
        try {
            return m_session == null ? null : new Date(m_session.getCreationTime());
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * @return when the session was last used, null once it has expired
     */
    public Date getLastAccessed() {
        try {
            return m_session == null ? null : new Date(m_session.getLastAccessedTime());
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * @return the seconds until the session times out from inactivity, 0 once it has expired
     */
    public long secondsToTimeout() {
        Date lastAccessed = getLastAccessed();
        if (lastAccessed == null || m_session.getMaxInactiveInterval() < 0) {
            return 0;
        }
        long timeout = lastAccessed.getTime() + m_session.getMaxInactiveInterval() * 1000L - System.currentTimeMillis();
        return Math.max(0, timeout / 1000);
    }

    @Override
    public int compareTo(AuthenticatedSessionInfo other) {
        Date created = getCreatedDate();
        Date otherCreated = other.getCreatedDate();
        if (created == null || otherCreated == null) {
            return created == null ? (otherCreated == null ? m_sessionID.compareTo(other.m_sessionID) : 1) : -1;
        }
        int result = created.compareTo(otherCreated);
        return result != 0 ? result : m_sessionID.compareTo(other.m_sessionID);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AuthenticatedSessionInfo && Objects.equals(m_sessionID, ((AuthenticatedSessionInfo) other).m_sessionID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_sessionID);
    }
}
