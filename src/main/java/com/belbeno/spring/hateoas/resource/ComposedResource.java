package com.belbeno.spring.hateoas.resource;

import com.belbeno.spring.rest.resource.RESTComposedResource;

/**
 * A resource without links, shown within another resource.
 *
 * @param <T> the type of the object shown
 */
public abstract class ComposedResource<T> extends RESTComposedResource<T> {

    protected ComposedResource() {
    }

    protected ComposedResource(T object) {
        super(object);
    }
}
