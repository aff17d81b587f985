/*
 * Empty public API base over RESTResource that only fixes the type hierarchy.
 */
package com.belbeno.nexpose.nsc.api;

import com.belbeno.spring.rest.resource.RESTResource;

public abstract class APIResource<T> extends RESTResource<T>
{
}
