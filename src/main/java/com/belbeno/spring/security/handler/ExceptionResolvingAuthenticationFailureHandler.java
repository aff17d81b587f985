package com.belbeno.spring.security.handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Answers a failed authentication through the exception resolvers; with 401 where none resolves
 * it.
 */
public class ExceptionResolvingAuthenticationFailureHandler implements AuthenticationFailureHandler {

    private final HandlerExceptionResolver m_resolver;

    public ExceptionResolvingAuthenticationFailureHandler(HandlerExceptionResolver resolver) {
        m_resolver = resolver;
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception)
        throws IOException, ServletException {
        ModelAndView view = m_resolver.resolveException(request, response, null, exception);
        if (view == null && !response.isCommitted()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, exception.getMessage());
        }
    }
}
