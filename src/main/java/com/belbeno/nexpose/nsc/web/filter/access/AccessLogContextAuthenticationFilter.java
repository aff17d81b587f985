package com.belbeno.nexpose.nsc.web.filter.access;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This filter is correlated to the AccessLogFilter filter. It records the authentication
 * present before and after the rest of the filter chain in the current
 * {@link AccessLogContextHolder.AccessLogContext}, so the access log can report the principal
 * and how it was authenticated.
 */
public class AccessLogContextAuthenticationFilter extends OncePerRequestFilter
{
    /**
     * Records the authentication before and after the rest of the chain, so the access log can
     * tell whether the chain established or replaced it. The context is shared only if this filter
     * runs inside AccessLogFilter's chain; otherwise getContext creates a separate one.
     */
    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws ServletException, IOException
    {
        final AccessLogContextHolder.AccessLogContext accessLogContext = AccessLogContextHolder.getContext();
        accessLogContext.preHandleAuthenticated(SecurityContextHolderFacade.getAuthentication());
        try
        {
            if (chain != null)
            {
                chain.doFilter(request, response);
            }
        }
        finally
        {
            // In finally so the post-chain token is recorded even when the chain throws.
            accessLogContext.postHandlerAuthenticated(SecurityContextHolderFacade.getAuthentication());
        }
    }
}
