package com.belbeno.nexpose.nsc.api.legacy;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * A request whose session is the one that the XML API request names by its session ID, rather
 * than the one of its cookie.
 */
public class InjectedSessionHttpServletRequest extends HttpServletRequestWrapper
{
    private final HttpSession m_session;

    public InjectedSessionHttpServletRequest(HttpServletRequest request, HttpSession session)
    {
        super(request);
        m_session = Objects.requireNonNull(session, "The session cannot be null.");
    }

    @Override
    public HttpSession getSession()
    {
        return m_session;
    }

    @Override
    public HttpSession getSession(boolean create)
    {
        return m_session;
    }

    @Override
    public String getRequestedSessionId()
    {
        return m_session.getId();
    }

    @Override
    public boolean isRequestedSessionIdValid()
    {
        return true;
    }
}
