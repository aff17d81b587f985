package com.belbeno.spring.hateoas.version;

import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.condition.AbstractRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Maps requests to the handler methods that support the API version of the request. A method
 * marked {@link OverrideTypeRequestMapping} is mapped by its own mapping alone, not combined with
 * its controller's.
 *
 * @param <V> the version type
 */
public class VersionedRequestHandlerMapping<V extends IVersion<V>> extends RequestMappingHandlerMapping {

    private final IVersionRequestProcessor<V> m_requestProcessor;
    private final IVersionDeclarationProcessor<V> m_declarationProcessor;

    public VersionedRequestHandlerMapping(IVersionRequestProcessor<V> requestProcessor, IVersionDeclarationProcessor<V> declarationProcessor) {
        m_requestProcessor = requestProcessor;
        m_declarationProcessor = declarationProcessor;
    }

    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        if (AnnotatedElementUtils.findMergedAnnotation(method, OverrideTypeRequestMapping.class) == null) {
            return super.getMappingForMethod(method, handlerType);
        }
        RequestMapping mapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
        return mapping == null ? null : createRequestMappingInfo(mapping, getCustomMethodCondition(method));
    }

    @Override
    protected RequestCondition<?> getCustomMethodCondition(Method method) {
        SupportedVersionRange<V> range = m_declarationProcessor.getSupportedVersions(method);
        return range == null ? null : new VersionRequestCondition(range);
    }

    /**
     * Matches the requests whose version the range holds.
     */
    private class VersionRequestCondition extends AbstractRequestCondition<VersionRequestCondition> {

        private final SupportedVersionRange<V> m_range;

        VersionRequestCondition(SupportedVersionRange<V> range) {
            m_range = range;
        }

        @Override
        protected Collection<?> getContent() {
            return Collections.singleton(m_range);
        }

        @Override
        protected String getToStringInfix() {
            return "..";
        }

        @Override
        public VersionRequestCondition combine(VersionRequestCondition other) {
            return other;
        }

        @Override
        public VersionRequestCondition getMatchingCondition(HttpServletRequest request) {
            V version = m_requestProcessor.getVersion(new ServletServerHttpRequest(request));
            return version != null && m_range.contains(version) ? this : null;
        }

        @Override
        public int compareTo(VersionRequestCondition other, HttpServletRequest request) {
            return other.m_range.getFrom().compareTo(m_range.getFrom());
        }
    }
}
