/*
 * Generic base for hypermedia resources whose links carry the API version in the URL. The value
 * constructor hands the value and a version link builder factory to the parent.
 */
package com.belbeno.nexpose.nsc.api;

import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.resource.URLVersionedResource;

public abstract class APIHypermediaResource<T> extends URLVersionedResource<APIVersion, T>
{
    public APIHypermediaResource()
    {
        super();
    }

    public APIHypermediaResource(T value, URLVersionLinkBuilderFactory<APIVersion> urlVersionLinkBuilderFactory)
    {
        super(value, urlVersionLinkBuilderFactory);
    }
}
