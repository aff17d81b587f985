package com.belbeno.spring.hateoas.resource;

/**
 * A resource read from a request that builds the identifiable object that it describes, with
 * the identifier that the request names.
 *
 * @param <T> the type of the object built
 * @param <K> the identifier type
 */
public interface IIdentifiableAssembler<T, K> {

    T assemble(K id);
}
