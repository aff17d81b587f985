package com.belbeno.spring.rest.resource.factory;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.model.identity.IIdentifier;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.resource.URLVersionedIdentifiableResource;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Makes the versioned resources of identifiable objects, with the injected link builder factory.
 *
 * @param <V> the version type
 * @param <R> the resource type
 * @param <I> the object type
 * @param <K> the identifier type
 */
public abstract class URLVersionedIdentifiableResourceFactory<V extends IVersion<V>, R extends URLVersionedIdentifiableResource<V, I, K>,
    I extends IIdentifiable<K>, K extends IIdentifier> {

    @Autowired
    protected URLVersionLinkBuilderFactory<V> m_linkBuilderFactory;

    /**
     * @return the resource of the object, with the self link that the builder makes
     */
    public abstract R newInstance(I value, ISelfLinkBuilder<I> selfLinkBuilder);
}
