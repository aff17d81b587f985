package com.belbeno.spring.hateoas.resource;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A resource read from a request that builds the object that it describes.
 *
 * @param <T> the type of the object built
 */
public interface IAssembler<T> {

    T assemble();

    /**
     * @return the objects that the resources build, in order; empty for null
     */
    static <T> Set<T> extract(Collection<? extends IAssembler<? extends T>> resources) {
        Set<T> values = new LinkedHashSet<>();
        if (resources != null) {
            for (IAssembler<? extends T> resource : resources) {
                values.add(resource.assemble());
            }
        }
        return values;
    }
}
