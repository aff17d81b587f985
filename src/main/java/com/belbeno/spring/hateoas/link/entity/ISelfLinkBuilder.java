package com.belbeno.spring.hateoas.link.entity;

import org.springframework.hateoas.Link;

/**
 * Builds the self link of an entity.
 *
 * @param <T> the entity type
 */
@FunctionalInterface
public interface ISelfLinkBuilder<T> {

    Link getSelfLink(T entity);
}
