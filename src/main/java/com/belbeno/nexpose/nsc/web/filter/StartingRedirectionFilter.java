/*
 * Keeps users on the start page while the virtual host is not accepting logins, and moves them off
 * it once it is. Help pages under /help always pass through. During startup any other URI except
 * the start page gets a 302 to the start page. After startup a request for the start page gets a
 * 302 to the login page, and everything else passes through.
 */
package com.belbeno.nexpose.nsc.web.filter;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.nsc.http.IVirtualHost;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Redirects requests to the start page until logins are accepted, and away from it afterwards.
 */
public class StartingRedirectionFilter extends OncePerRequestFilter {
    private IVirtualHost m_virtualHost;

    public StartingRedirectionFilter(IVirtualHost virtualHost) {
        this.m_virtualHost = Contracts.nonNullValue(virtualHost, "virtual host");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        String requestURI = request.getRequestURI();
        if (requestURI.startsWith("/help")) {
            filterChain.doFilter(request, response);
        } else {
            // Checked on every request, so these redirects change as soon as the host begins
            // accepting logins. For example, /home.jsp during startup redirects to the start page,
            // while a start page request after startup redirects to the login page.
            boolean startup = !m_virtualHost.isAcceptingLogins();
            if (startup && !requestURI.equals(m_virtualHost.getDefaultStartPage())) {
                response.addHeader("Location", m_virtualHost.getDefaultStartPage());
                response.setStatus(org.apache.http.HttpStatus.SC_MOVED_TEMPORARILY);
            } else if (!startup && requestURI.equals(m_virtualHost.getDefaultStartPage())) {
                response.addHeader("Location", m_virtualHost.getDefaultLoginPage());
                response.setStatus(org.apache.http.HttpStatus.SC_MOVED_TEMPORARILY);
            } else {
                filterChain.doFilter(request, response);
            }
        }
    }
}
