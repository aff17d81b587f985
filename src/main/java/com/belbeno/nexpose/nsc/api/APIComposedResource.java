/*
 * Generic base for composed resources in the public API; it adds nothing to its parent beyond the
 * two constructors.
 */
package com.belbeno.nexpose.nsc.api;

import com.belbeno.spring.rest.resource.RESTComposedResource;

public abstract class APIComposedResource<T> extends RESTComposedResource<T>
{
    public APIComposedResource()
    {
        super();
    }

    @SuppressWarnings("unused")
    public APIComposedResource(T value)
    {
        super(value);
    }
}
