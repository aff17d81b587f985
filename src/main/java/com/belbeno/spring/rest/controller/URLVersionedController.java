package com.belbeno.spring.rest.controller;

import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.error.RESTException;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.LinkBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Base of the REST controllers whose links point into the API version of the current request.
 *
 * @param <V> the version type
 */
public abstract class URLVersionedController<V extends IVersion<V>> {

    protected final URLVersionLinkBuilderFactory<V> m_linkBuilderFactory;

    protected URLVersionedController(URLVersionLinkBuilderFactory<V> linkBuilderFactory) {
        if (linkBuilderFactory == null) {
            throw new IllegalArgumentException("The link builder factory cannot be null.");
        }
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

    /**
     * @return the resource, when it exists
     * @throws RESTException with status 404 if the resource is null
     */
    protected <T> T resourceMustExist(Object id, T resource) {
        if (resource == null) {
            throw new RESTException("The resource " + id + " does not exist.", HttpStatus.NOT_FOUND);
        }
        return resource;
    }

    /**
     * @return the self link of the current request's URL
     */
    protected Link selfLink() {
        return new Link(ServletUriComponentsBuilder.fromCurrentRequest().build().toUriString(), Link.REL_SELF);
    }

    /**
     * @return an answer with no content when the resource was removed
     * @throws RESTException with status 404 if the resource was not removed
     */
    protected ResponseEntity<Void> resourceMustBeRemoved(Object id, boolean removed) {
        if (!removed) {
            throw new RESTException("The resource " + id + " does not exist.", HttpStatus.NOT_FOUND);
        }
        return ResponseEntity.noContent().build();
    }
}
