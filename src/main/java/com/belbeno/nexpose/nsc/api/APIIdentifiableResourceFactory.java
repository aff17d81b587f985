/*
 * Base for factories that build APIIdentifiableResource objects. Subclasses must implement
 * newInstance, which receives the identifiable value and the builder for its self link and returns
 * the matching resource type R.
 */
package com.belbeno.nexpose.nsc.api;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.model.identity.IIdentifier;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.rest.resource.factory.URLVersionedIdentifiableResourceFactory;

public abstract class APIIdentifiableResourceFactory<R extends APIIdentifiableResource<I, K>, I extends IIdentifiable<K>, K extends IIdentifier>
    extends URLVersionedIdentifiableResourceFactory<APIVersion, R, I, K>
{
    @Override
    public abstract R newInstance(I value, ISelfLinkBuilder<I> selfLinkBuilder);
}
