package com.belbeno.spring.rest.resource;

import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.LinkBuilder;

/**
 * A REST resource whose links point into the API version of the current request.
 *
 * @param <V> the version type
 * @param <T> the type of the object shown
 */
public abstract class URLVersionedResource<V extends IVersion<V>, T> extends RESTResource<T> {

    protected URLVersionLinkBuilderFactory<V> m_linkBuilderFactory;

    protected URLVersionedResource() {
    }

    protected URLVersionedResource(T object, URLVersionLinkBuilderFactory<V> linkBuilderFactory) {
        super(object);
        m_linkBuilderFactory = linkBuilderFactory;
    }

    /**
     * @see URLVersionLinkBuilderFactory#invokes(Class)
     */
    protected <C> C invokes(Class<C> controller) {
        return m_linkBuilderFactory.invokes(controller);
    }

    /**
     * @return a builder of the link to the invoked controller method
     */
    protected URLVersionLinkBuilder linkThat(Object invocationValue) {
        return m_linkBuilderFactory.linkTo(invocationValue);
    }

    protected Link self(LinkBuilder builder) {
        return builder.withSelfRel();
    }
}
