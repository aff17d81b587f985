/*
 * Appends the request URI to the handling thread's name for the length of the request, so a thread
 * named worker-3 serving /home.jsp is named worker-3=/home.jsp until the chain returns.
 */
package com.belbeno.nexpose.nsc.web.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Appends http request information to the thread name (to assist with logging)
 */
public class ThreadNamingFilter extends OncePerRequestFilter {
    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        Thread currentThread = Thread.currentThread();
        final String oldName = currentThread.getName();

        try {
            String newName = oldName + "=" + request.getRequestURI();
            currentThread.setName(newName);
            filterChain.doFilter(request, response);
        } finally {
            // Restoring the name in finally, even when the chain throws, keeps the URI from
            // staying on the thread after this request ends.
            currentThread.setName(oldName);
        }
    }
}
