package com.belbeno.spring.mvc.locale.resolver;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;
import org.springframework.web.servlet.mvc.condition.RequestCondition;

/**
 * Resolves the locale from the Accept-Language header, for the requests that a condition
 * matches only: other requests get null.
 */
public class RequestConditionAcceptHeaderRequestLocaleResolver extends AcceptHeaderLocaleResolver {

    private final RequestCondition<?> m_requestCondition;

    public RequestConditionAcceptHeaderRequestLocaleResolver(RequestCondition<?> requestCondition) {
        m_requestCondition = requestCondition;
    }

    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        if (m_requestCondition.getMatchingCondition(request) == null || request.getHeader("Accept-Language") == null) {
            return null;
        }
        return super.resolveLocale(request);
    }
}
