/*
 * Redirects requests based on whether the server is in maintenance mode. The mode is read from the
 * maintenance manager on every request, so a mode change applies from the next request on. In
 * maintenance mode only help pages and the start, home and login pages pass through, and any other
 * URI gets a 302 to the home page. Outside maintenance mode the two maintenance-only pages are
 * redirected to their normal counterparts, and everything else passes through.
 */
package com.belbeno.nexpose.nsc.web.filter;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.IVirtualHost;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Redirects requests to an appropriate page based on maintenance mode.
 */
public class MaintenanceModeRedirectionFilter extends OncePerRequestFilter {
    private IVirtualHost m_virtualHost;

    public MaintenanceModeRedirectionFilter(IVirtualHost virtualHost) {
        this.m_virtualHost = Contracts.nonNullValue(virtualHost, "virtual host");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        final String requestURI = request.getRequestURI();
        // boot mode 1 is the normal (non-maintenance) mode
        final boolean maintenanceMode = NSC.getMaintenanceManager().getBootMode() != 1;

        if (maintenanceMode) {
            // /help is a prefix match, so /help/index.html passes; the other three are exact
            // matches against the virtual host's paths. A request for /admin/scans.html, for
            // example, is redirected to the home page.
            if (requestURI.startsWith("/help") || requestURI.equals(m_virtualHost.getDefaultStartPage()) ||
                    requestURI.equals(m_virtualHost.getDefaultHomePage()) ||
                    requestURI.equals(m_virtualHost.getDefaultLoginPage())) {
                filterChain.doFilter(request, response);
            } else {
                response.addHeader("Location", m_virtualHost.getDefaultHomePage());
                response.setStatus(org.apache.http.HttpStatus.SC_MOVED_TEMPORARILY);
            }
        } else {
            // Outside maintenance mode, the maintenance login page redirects to the home page and
            // the maintenance admin index to /admin/global/maintenance.jsp.
            if (requestURI.equals("/maintenance-login.html")) {
                response.addHeader("Location", m_virtualHost.getDefaultHomePage());
                response.setStatus(org.apache.http.HttpStatus.SC_MOVED_TEMPORARILY);
            } else if (requestURI.equals("/admin/global/maintenance/index.html")) {
                response.addHeader("Location", "/admin/global/maintenance.jsp");
                response.setStatus(org.apache.http.HttpStatus.SC_MOVED_TEMPORARILY);
            } else {
                filterChain.doFilter(request, response);
            }
        }
    }
}
