package com.belbeno.spring.security.handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Answers a denied access through the exception resolvers, as a handler's exception would be;
 * with 403 where none resolves it.
 */
public class ExceptionResolvingAccessDeniedHandler implements AccessDeniedHandler {

    private final HandlerExceptionResolver m_resolver;

    public ExceptionResolvingAccessDeniedHandler(HandlerExceptionResolver resolver) {
        m_resolver = resolver;
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException exception) throws IOException, ServletException {
        ModelAndView view = m_resolver.resolveException(request, response, null, exception);
        if (view == null && !response.isCommitted()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, exception.getMessage());
        }
    }
}
