package com.belbeno.spring.security.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Keeps the requests that the matcher matches out of session management: the session management
 * filter, which stands after this one, takes them as already handled, so an authentication made for
 * one request registers no HTTP session (the connector makes none for these paths either).
 */
public class StatelessSessionFilter extends OncePerRequestFilter {

    /** The attribute by which Spring Security's SessionManagementFilter marks a request it has handled. */
    private static final String SESSION_MANAGEMENT_APPLIED = "__spring_security_session_mgmt_filter_applied";

    private final RequestMatcher m_matcher;

    public StatelessSessionFilter(RequestMatcher matcher) {
        m_matcher = matcher;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        if (m_matcher.matches(request)) {
            request.setAttribute(SESSION_MANAGEMENT_APPLIED, Boolean.TRUE);
        }
        chain.doFilter(request, response);
    }
}
