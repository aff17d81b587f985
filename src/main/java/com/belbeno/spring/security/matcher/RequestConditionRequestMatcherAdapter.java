package com.belbeno.spring.security.matcher;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.servlet.mvc.condition.RequestCondition;

/**
 * A request matcher that matches the requests that a request condition matches.
 */
public class RequestConditionRequestMatcherAdapter implements RequestMatcher {

    private final RequestCondition<?> m_condition;

    public RequestConditionRequestMatcherAdapter(RequestCondition<?> condition) {
        m_condition = condition;
    }

    public static RequestMatcher matcher(RequestCondition<?> condition) {
        return new RequestConditionRequestMatcherAdapter(condition);
    }

    @Override
    public boolean matches(HttpServletRequest request) {
        return m_condition.getMatchingCondition(request) != null;
    }
}
