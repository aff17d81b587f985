package com.belbeno.spring.rest.resource;

import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.springframework.hateoas.ResourceSupport;

/**
 * A REST resource with links, over the object that it shows. A resource read from a request body
 * has no object.
 *
 * @param <T> the type of the object shown
 */
public abstract class RESTResource<T> extends ResourceSupport {

    protected T m_object;

    protected RESTResource() {
    }

    protected RESTResource(T object) {
        m_object = object;
    }

    /**
     * @return the object that the resource shows, null for a resource read from a request
     */
    @JsonIgnore
    public T getObject() {
        return m_object;
    }

    /**
     * @return the message of the code, written in the locale of the request
     */
    protected LocalizedMessage localize(String code) {
        return new LocalizedMessage(code);
    }

    /**
     * @return the message of the code, or the default message where the code has none
     */
    protected LocalizedMessage localize(String code, String defaultMessage) {
        return new LocalizedMessage(code, defaultMessage);
    }
}
