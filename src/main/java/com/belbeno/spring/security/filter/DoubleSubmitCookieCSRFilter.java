package com.belbeno.spring.security.filter;

import com.belbeno.spring.security.csrf.CSRFTokenMissingException;
import com.belbeno.spring.security.session.DoubleSubmitCookieCSRFTokenProvider;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.multipart.MultipartResolver;

/**
 * Denies the requests that the matcher matches unless they send the CSRF token of their cookie
 * again. A multipart request may send it as a part.
 */
public class DoubleSubmitCookieCSRFilter extends OncePerRequestFilter {

    private final RequestMatcher m_matcher;
    private final MultipartResolver m_multipartResolver;
    private final DoubleSubmitCookieCSRFTokenProvider m_tokenProvider;
    private final AccessDeniedHandler m_accessDeniedHandler;

    public DoubleSubmitCookieCSRFilter(RequestMatcher matcher, MultipartResolver multipartResolver, DoubleSubmitCookieCSRFTokenProvider tokenProvider,
                                       AccessDeniedHandler accessDeniedHandler) {
        m_matcher = matcher;
        m_multipartResolver = multipartResolver;
        m_tokenProvider = tokenProvider;
        m_accessDeniedHandler = accessDeniedHandler;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        HttpServletRequest checked = request;
        if (m_matcher.matches(request)) {
            if (m_multipartResolver != null && m_multipartResolver.isMultipart(request)) {
                checked = m_multipartResolver.resolveMultipart(request);
            }
            if (!m_tokenProvider.isValid(checked)) {
                m_accessDeniedHandler.handle(request, response,
                    new CSRFTokenMissingException(DoubleSubmitCookieCSRFTokenProvider.HEADER_TOKEN_TYPE, m_tokenProvider.getSubmittedName()));
                return;
            }
        }
        chain.doFilter(checked, response);
    }
}
