package com.belbeno.spring.hateoas.version;

/**
 * A version of an API. Versions order from the oldest to the newest.
 *
 * @param <V> the version type
 */
public interface IVersion<V extends IVersion<V>> extends Comparable<V> {

    /**
     * @return the version after this one, or null if this is the newest
     */
    V next();
}
