package com.belbeno.spring.rest.resource.assembler;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.rest.resource.factory.URLVersionedIdentifiableResourceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resources;

/**
 * Builds the resource of a collection of objects: one resource an object, in the given order.
 *
 * @param <T> the object type
 */
public class RESTResourcesAssembler<T> {

    /**
     * @param items the objects
     * @param factory makes the resource of an object
     * @param itemSelfLinkBuilder makes the self link of an object's resource
     * @param order the order of the resources, null for the order of the objects
     * @param self the link of the collection
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends T, R> Resources<R> toResource(Collection<E> items, URLVersionedIdentifiableResourceFactory factory,
                                                    ISelfLinkBuilder<E> itemSelfLinkBuilder, Comparator<? super R> order, Link self) {
        return toResource(items, item -> (R) factory.newInstance((IIdentifiable) item, (ISelfLinkBuilder) itemSelfLinkBuilder), order, self);
    }

    /**
     * Builds the resources in the order of the objects, with no link of the collection.
     */
    public <E extends T, R> Resources<R> toResource(Collection<E> items, URLVersionedIdentifiableResourceFactory factory,
                                                    ISelfLinkBuilder<E> itemSelfLinkBuilder) {
        return toResource(items, factory, itemSelfLinkBuilder, null, null);
    }

    /**
     * @param constructor makes the resource of an object
     * @param self the link of the collection, null for none
     */
    public <R> Resources<R> toResource(Collection<? extends T> items, Function<? super T, ? extends R> constructor, Comparator<? super R> order,
                                       Link self) {
        List<R> resources = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                resources.add(constructor.apply(item));
            }
        }
        if (order != null) {
            resources.sort(order);
        }
        return self == null ? new Resources<>(resources) : new Resources<>(resources, self);
    }
}
