package com.belbeno.spring.security.matcher;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.servlet.mvc.condition.AbstractRequestCondition;

/**
 * A request condition that matches the requests that a request matcher matches.
 */
public class RequestMatcherRequestConditionAdapter extends AbstractRequestCondition<RequestMatcherRequestConditionAdapter> {

    private final RequestMatcher m_matcher;

    public RequestMatcherRequestConditionAdapter(RequestMatcher matcher) {
        m_matcher = matcher;
    }

    public static RequestMatcherRequestConditionAdapter condition(RequestMatcher matcher) {
        return new RequestMatcherRequestConditionAdapter(matcher);
    }

    @Override
    protected Collection<?> getContent() {
        return Collections.singleton(m_matcher);
    }

    @Override
    protected String getToStringInfix() {
        return " && ";
    }

    @Override
    public RequestMatcherRequestConditionAdapter combine(RequestMatcherRequestConditionAdapter other) {
        return condition(RequestMatcherFactory.and(m_matcher, other.m_matcher));
    }

    @Override
    public RequestMatcherRequestConditionAdapter getMatchingCondition(HttpServletRequest request) {
        return m_matcher.matches(request) ? this : null;
    }

    @Override
    public int compareTo(RequestMatcherRequestConditionAdapter other, HttpServletRequest request) {
        return 0;
    }
}
