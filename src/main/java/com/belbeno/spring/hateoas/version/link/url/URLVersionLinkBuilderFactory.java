package com.belbeno.spring.hateoas.version.link.url;

import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.IVersionRequestProcessor;
import com.belbeno.spring.mvc.request.IServerHttpRequestProvider;
import com.belbeno.spring.rest.web.RESTPageableHandlerMethodArgumentResolver;
import com.belbeno.spring.rest.web.RESTSortHandlerMethodArgumentResolver;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.core.convert.ConversionService;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.LinkBuilder;
import org.springframework.hateoas.MethodLinkBuilderFactory;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.hateoas.mvc.ControllerLinkBuilderFactory;
import org.springframework.http.server.ServletServerHttpRequest;

/**
 * Builds links to controller methods in the API version of the current request: the version, as
 * its text, fills the version variable of the controllers' mappings, and pages and sorts are
 * written as request parameters. Path variables are written as their text, as the conversion
 * service writes type-safe identifiers.
 *
 * @param <V> the version type
 */
public class URLVersionLinkBuilderFactory<V extends IVersion<V>> implements MethodLinkBuilderFactory<URLVersionLinkBuilder> {

    private final IServerHttpRequestProvider m_requestProvider;
    private final IVersionRequestProcessor<V> m_versionRequestProcessor;
    private final ControllerLinkBuilderFactory m_delegate = new ControllerLinkBuilderFactory();

    public URLVersionLinkBuilderFactory(ConversionService conversionService, RESTPageableHandlerMethodArgumentResolver pageableResolver,
                                        RESTSortHandlerMethodArgumentResolver sortResolver, IServerHttpRequestProvider requestProvider,
                                        IVersionRequestProcessor<V> versionRequestProcessor) {
        m_requestProvider = requestProvider;
        m_versionRequestProcessor = versionRequestProcessor;
        m_delegate.setUriComponentsContributors(Arrays.asList(pageableResolver, sortResolver));
    }

    /**
     * @return the version of the current request, or null outside of a request
     */
    public V getVersion() {
        ServletServerHttpRequest request = m_requestProvider.getRequest();
        return request == null ? null : m_versionRequestProcessor.getVersion(request);
    }

    /**
     * @return a proxy of the controller that records the method called on it, for
     *         {@link #linkTo(Object)}, bound to the version of the current request
     */
    public <T> T invokes(Class<T> controller) {
        V version = getVersion();
        return version == null ? ControllerLinkBuilder.methodOn(controller) : ControllerLinkBuilder.methodOn(controller, version.toString());
    }

    /**
     * @see #linkTo(Object)
     */
    public URLVersionLinkBuilder linkThat(Object invocationValue) {
        return linkTo(invocationValue);
    }

    /**
     * @return a self link of the builder's URL
     */
    public Link self(LinkBuilder builder) {
        return builder.withSelfRel();
    }

    private URLVersionLinkBuilder wrap(ControllerLinkBuilder builder) {
        return new URLVersionLinkBuilder(builder.toUriComponentsBuilder());
    }

    @Override
    public URLVersionLinkBuilder linkTo(Object invocationValue) {
        return wrap(m_delegate.linkTo(invocationValue));
    }

    @Override
    public URLVersionLinkBuilder linkTo(Method method, Object... parameters) {
        return wrap(m_delegate.linkTo(method, parameters));
    }

    @Override
    public URLVersionLinkBuilder linkTo(Class<?> type, Method method, Object... parameters) {
        return wrap(m_delegate.linkTo(type, method, parameters));
    }

    @Override
    public URLVersionLinkBuilder linkTo(Class<?> target) {
        return wrap(m_delegate.linkTo(target, getVersion() == null ? new Object[0] : new Object[] {getVersion().toString()}));
    }

    @Override
    public URLVersionLinkBuilder linkTo(Class<?> target, Object... parameters) {
        return wrap(m_delegate.linkTo(target, parameters));
    }
}
