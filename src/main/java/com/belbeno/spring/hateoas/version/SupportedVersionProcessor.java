package com.belbeno.spring.hateoas.version;

import com.belbeno.spring.mvc.request.IServerHttpRequestProvider;

import java.lang.reflect.AnnotatedElement;

import org.springframework.http.server.ServletServerHttpRequest;

/**
 * Tells whether an element supports the version of the current request.
 *
 * @param <V> the version type
 */
public class SupportedVersionProcessor<V extends IVersion<V>> {

    private final IServerHttpRequestProvider m_requestProvider;
    private final IVersionRequestProcessor<V> m_requestProcessor;
    private final IVersionDeclarationProcessor<V> m_declarationProcessor;

    public SupportedVersionProcessor(IServerHttpRequestProvider requestProvider, IVersionRequestProcessor<V> requestProcessor,
                                     IVersionDeclarationProcessor<V> declarationProcessor) {
        m_requestProvider = requestProvider;
        m_requestProcessor = requestProcessor;
        m_declarationProcessor = declarationProcessor;
    }

    /**
     * @return the version of the current request, or null outside of a request or without one
     */
    public V getRequestVersion() {
        ServletServerHttpRequest request = m_requestProvider.getRequest();
        return request == null ? null : m_requestProcessor.getVersion(request);
    }

    /**
     * @return the versions that the element declares, or null if it declares none
     */
    public SupportedVersionRange<V> getSupportedVersions(AnnotatedElement element) {
        return m_declarationProcessor.getSupportedVersions(element);
    }

    /**
     * @return whether the element supports the version: true when either declares nothing
     */
    public boolean isSupported(AnnotatedElement element, V version) {
        SupportedVersionRange<V> range = getSupportedVersions(element);
        return range == null || version == null || range.contains(version);
    }

    /**
     * @return whether the element supports the version of the current request
     */
    public boolean isSupported(AnnotatedElement element) {
        return isSupported(element, getRequestVersion());
    }
}
