package com.belbeno.spring.mvc.filter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Adds the same headers to every response.
 */
public class ResponseHeadersFilter extends OncePerRequestFilter {

    private final Map<String, String> m_headers;

    public ResponseHeadersFilter(Map<String, String> headers) {
        m_headers = new LinkedHashMap<>(headers);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        for (Map.Entry<String, String> header : m_headers.entrySet()) {
            response.setHeader(header.getKey(), header.getValue());
        }
        chain.doFilter(request, response);
    }
}
