/*
 * Base for public API resources that wrap an identifiable value keyed by an identifier type, with
 * APIVersion carried in the URL. The full constructor passes the value, a builder for its self
 * link and the version link builder factory straight to the parent.
 */
package com.belbeno.nexpose.nsc.api;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.model.identity.IIdentifier;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.resource.URLVersionedIdentifiableResource;

public abstract class APIIdentifiableResource<I extends IIdentifiable<K>, K extends IIdentifier>
    extends URLVersionedIdentifiableResource<APIVersion, I, K>
{
    public APIIdentifiableResource()
    {
        super();
    }

    public APIIdentifiableResource(I value, ISelfLinkBuilder<I> selfLinkBuilder, URLVersionLinkBuilderFactory<APIVersion> urlVersionLinkBuilderFactory)
    {
        super(value, selfLinkBuilder, urlVersionLinkBuilderFactory);
    }
}
