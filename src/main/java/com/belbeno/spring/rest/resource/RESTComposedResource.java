package com.belbeno.spring.rest.resource;

import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A REST resource without links, shown within another resource.
 *
 * @param <T> the type of the object shown
 */
public abstract class RESTComposedResource<T> {

    protected T m_object;

    protected RESTComposedResource() {
    }

    protected RESTComposedResource(T object) {
        m_object = object;
    }

    @JsonIgnore
    public T getObject() {
        return m_object;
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
