package com.belbeno.spring.rest.resource;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.model.identity.IIdentifier;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

/**
 * A versioned REST resource of an identifiable object, with the object's self link.
 *
 * @param <V> the version type
 * @param <I> the type of the object shown
 * @param <K> the identifier type
 */
public abstract class URLVersionedIdentifiableResource<V extends IVersion<V>, I extends IIdentifiable<K>, K extends IIdentifier>
    extends URLVersionedResource<V, I> {

    protected URLVersionedIdentifiableResource() {
    }

    protected URLVersionedIdentifiableResource(I object, ISelfLinkBuilder<I> selfLinkBuilder, URLVersionLinkBuilderFactory<V> linkBuilderFactory) {
        super(object, linkBuilderFactory);
        if (selfLinkBuilder != null && object != null) {
            add(selfLinkBuilder.getSelfLink(object));
        }
    }

    /**
     * @return the identifier of the object shown, null for a resource read from a request
     */
    public K getID() {
        return m_object == null ? null : m_object.getID();
    }
}
