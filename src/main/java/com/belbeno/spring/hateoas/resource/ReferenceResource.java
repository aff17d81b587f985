package com.belbeno.spring.hateoas.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.function.Function;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.ResourceSupport;

/**
 * A resource that refers to one object by its identifier, with a link to it.
 *
 * @param <K> the identifier type
 */
public class ReferenceResource<K> extends ResourceSupport {

    private final K m_id;

    /**
     * @param id the identifier of the object
     * @param self the link of this resource
     * @param linker makes the link to the object of an identifier
     */
    public ReferenceResource(K id, Link self, Function<K, Link> linker) {
        m_id = id;
        add(self);
        if (id != null) {
            add(linker.apply(id));
        }
    }

    @JsonProperty("id")
    public K getReferencedID() {
        return m_id;
    }
}
