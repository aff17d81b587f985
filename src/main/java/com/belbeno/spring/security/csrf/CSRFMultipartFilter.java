package com.belbeno.spring.security.csrf;

import com.belbeno.spring.security.session.DoubleSubmitCookieCSRFTokenProvider;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.servlet.HandlerExceptionResolver;

/**
 * Parses multipart requests before the CSRF check, so that a token sent as a part can be read;
 * a multipart request that cannot be parsed is answered by the exception resolver.
 */
public class CSRFMultipartFilter extends OncePerRequestFilter {

    private final MultipartResolver m_multipartResolver;
    private final DoubleSubmitCookieCSRFTokenProvider m_tokenProvider;
    private final AccessDeniedHandler m_accessDeniedHandler;
    private final HandlerExceptionResolver m_exceptionResolver;

    public CSRFMultipartFilter(MultipartResolver multipartResolver, DoubleSubmitCookieCSRFTokenProvider tokenProvider,
                               AccessDeniedHandler accessDeniedHandler, HandlerExceptionResolver exceptionResolver) {
        m_multipartResolver = multipartResolver;
        m_tokenProvider = tokenProvider;
        m_accessDeniedHandler = accessDeniedHandler;
        m_exceptionResolver = exceptionResolver;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        if (!m_multipartResolver.isMultipart(request)) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest multipart;
        try {
            multipart = m_multipartResolver.resolveMultipart(request);
        } catch (MultipartException e) {
            m_exceptionResolver.resolveException(request, response, null, e);
            return;
        }
        if (m_tokenProvider.getCookieToken(multipart) != null && m_tokenProvider.getSubmittedToken(multipart) != null && !m_tokenProvider.isValid(multipart)) {
            m_accessDeniedHandler.handle(multipart, response,
                new CSRFTokenMissingException(DoubleSubmitCookieCSRFTokenProvider.HEADER_TOKEN_TYPE, m_tokenProvider.getSubmittedName()));
            return;
        }
        chain.doFilter(multipart, response);
    }
}
