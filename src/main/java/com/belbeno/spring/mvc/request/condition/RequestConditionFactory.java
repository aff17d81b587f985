package com.belbeno.spring.mvc.request.condition;

import org.springframework.util.PathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;
import org.springframework.web.util.UrlPathHelper;

/**
 * Makes request conditions that match requests the way the handler mappings do.
 */
public class RequestConditionFactory {

    private final UrlPathHelper m_urlPathHelper;
    private final PathMatcher m_pathMatcher;

    public RequestConditionFactory(UrlPathHelper urlPathHelper, PathMatcher pathMatcher) {
        m_urlPathHelper = urlPathHelper;
        m_pathMatcher = pathMatcher;
    }

    /**
     * @return a condition that matches requests whose path matches one of the patterns
     */
    public PatternsRequestCondition paths(String... patterns) {
        return new PatternsRequestCondition(patterns, m_urlPathHelper, m_pathMatcher, false, false);
    }

    /**
     * @return a condition that matches requests of one of the methods
     */
    public RequestMethodsRequestCondition methods(RequestMethod... methods) {
        return new RequestMethodsRequestCondition(methods);
    }
}
