package com.belbeno.spring.hateoas.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.ResourceSupport;

/**
 * A resource that refers to several objects by their identifiers, with a link to each.
 *
 * @param <K> the identifier type
 */
public class ReferencesResource<K> extends ResourceSupport {

    private final List<K> m_ids;

    public ReferencesResource(Collection<K> ids, Link self, Function<K, Link> linker) {
        this(ids, self, linker, null);
    }

    /**
     * @param order the order of the identifiers; null keeps the order given
     */
    public ReferencesResource(Collection<K> ids, Link self, Function<K, Link> linker, Comparator<? super K> order) {
        m_ids = new ArrayList<>(ids);
        if (order != null) {
            m_ids.sort(order);
        }
        add(self);
        for (K id : m_ids) {
            add(linker.apply(id));
        }
    }

    @JsonProperty("resources")
    public List<K> getReferencedIDs() {
        return m_ids;
    }
}
