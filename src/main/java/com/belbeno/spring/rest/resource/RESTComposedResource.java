package com.belbeno.spring.rest.resource;

import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.hateoas.Link;

/**
 * A REST resource shown within another resource, or on its own with the links that it is given.
 * Unlike a {@link RESTResource}, its links take no part in equality.
 *
 * @param <T> the type of the object shown
 */
public abstract class RESTComposedResource<T> {

    protected T m_object;

    private final List<Link> m_links = new ArrayList<>();

    protected RESTComposedResource() {
    }

    protected RESTComposedResource(T object) {
        m_object = object;
    }

    @JsonIgnore
    public T getObject() {
        return m_object;
    }

    /**
     * Adds a link to the resource.
     */
    public void add(Link link) {
        if (link == null) {
            throw new IllegalArgumentException("The link cannot be null.");
        }
        m_links.add(link);
    }

    /**
     * @return the links of the resource, none for a resource shown within another
     */
    @JsonProperty("links")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Link> getLinks() {
        return Collections.unmodifiableList(m_links);
    }

    protected LocalizedMessage localize(String code) {
        return new LocalizedMessage(code);
    }

    protected LocalizedMessage localize(String code, String defaultMessage) {
        return new LocalizedMessage(code, defaultMessage);
    }

    /**
     * @return a message that shows the text as it is, in every locale; null for a null text
     */
    protected LocalizedMessage nonLocalized(String text) {
        return LocalizedMessage.nonLocalized(text);
    }
}
