package com.belbeno.spring.hateoas.version.link.url;

import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.IVersionRequestProcessor;
import com.belbeno.spring.mvc.request.IServerHttpRequestProvider;
import com.belbeno.spring.rest.web.RESTPageableHandlerMethodArgumentResolver;
import com.belbeno.spring.rest.web.RESTSortHandlerMethodArgumentResolver;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.core.MethodParameter;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.LinkBuilder;
import org.springframework.hateoas.MethodLinkBuilderFactory;
import org.springframework.hateoas.core.AnnotationMappingDiscoverer;
import org.springframework.hateoas.core.DummyInvocationUtils.LastInvocationAware;
import org.springframework.hateoas.core.DummyInvocationUtils.MethodInvocation;
import org.springframework.hateoas.core.MethodParameters;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.hateoas.mvc.ControllerLinkBuilderFactory;
import org.springframework.hateoas.mvc.UriComponentsContributor;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriTemplate;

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
    private static final AnnotationMappingDiscoverer DISCOVERER = new AnnotationMappingDiscoverer(RequestMapping.class);
    private static final TypeDescriptor STRING = TypeDescriptor.valueOf(String.class);

    private final ConversionService m_conversionService;
    private final List<UriComponentsContributor> m_contributors;
    private final ControllerLinkBuilderFactory m_delegate = new ControllerLinkBuilderFactory();

    public URLVersionLinkBuilderFactory(ConversionService conversionService, RESTPageableHandlerMethodArgumentResolver pageableResolver,
                                        RESTSortHandlerMethodArgumentResolver sortResolver, IServerHttpRequestProvider requestProvider,
                                        IVersionRequestProcessor<V> versionRequestProcessor) {
        m_requestProvider = requestProvider;
        m_versionRequestProcessor = versionRequestProcessor;
        m_conversionService = conversionService;
        m_contributors = Arrays.asList(pageableResolver, sortResolver);
        m_delegate.setUriComponentsContributors(m_contributors);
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

    /**
     * Builds the link as the controller link builder does, but writes the path variables and request
     * parameters with this factory's conversion service.
     */
    @Override
    public URLVersionLinkBuilder linkTo(Object invocationValue) {
        LastInvocationAware invocations = (LastInvocationAware) invocationValue;
        MethodInvocation invocation = invocations.getLastInvocation();
        String mapping = DISCOVERER.getMapping(invocation.getTargetType(), invocation.getMethod());
        UriComponentsBuilder builder = ServletUriComponentsBuilder.fromCurrentServletMapping().path(mapping);
        Map<String, Object> values = new HashMap<>();
        Iterator<String> names = new UriTemplate(mapping).getVariableNames().iterator();
        for (Iterator<Object> classValues = invocations.getObjectParameters(); classValues.hasNext();) {
            values.put(names.next(), classValues.next());
        }
        Object[] arguments = invocation.getArguments();
        List<MethodParameter> parameters = new MethodParameters(invocation.getMethod()).getParameters();
        for (MethodParameter parameter : parameters) {
            Object argument = arguments[parameter.getParameterIndex()];
            PathVariable pathVariable = parameter.getParameterAnnotation(PathVariable.class);
            RequestParam requestParam = parameter.getParameterAnnotation(RequestParam.class);
            if (pathVariable != null) {
                values.put(nameOf(pathVariable.value(), parameter), asString(argument, TypeDescriptor.nested(parameter, 0)));
            } else if (requestParam != null && argument != null) {
                Collection<?> each = argument instanceof Collection ? (Collection<?>) argument : Collections.singleton(argument);
                for (Object value : each) {
                    builder.queryParam(nameOf(requestParam.value(), parameter), asString(value, TypeDescriptor.forObject(value)));
                }
            }
            for (UriComponentsContributor contributor : m_contributors) {
                if (contributor.supportsParameter(parameter)) {
                    contributor.enhance(builder, parameter, argument);
                }
            }
        }
        return new URLVersionLinkBuilder(UriComponentsBuilder.newInstance().uriComponents(builder.buildAndExpand(values)));
    }

    private static String nameOf(String annotated, MethodParameter parameter) {
        return StringUtils.hasText(annotated) ? annotated : parameter.getParameterName();
    }

    private String asString(Object value, TypeDescriptor type) {
        return value == null ? null : (String) m_conversionService.convert(value, type, STRING);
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
