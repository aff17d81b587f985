package com.belbeno.spring.rest.resource;

import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.math.RoundingMode;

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

    /**
     * @return a message that shows the text as it is, in every locale; null for a null text
     */
    protected LocalizedMessage nonLocalized(String text) {
        return LocalizedMessage.nonLocalized(text);
    }

    /**
     * @return the value rounded half up to the number of decimals
     */
    protected static double round(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
