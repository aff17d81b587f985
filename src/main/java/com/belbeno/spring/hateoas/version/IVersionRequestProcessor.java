package com.belbeno.spring.hateoas.version;

import org.springframework.http.HttpRequest;

/**
 * Reads the version that a request asks for.
 *
 * @param <V> the version type
 */
public interface IVersionRequestProcessor<V extends IVersion<V>> {

    /**
     * @return the version of the request, or null if it asks for none
     */
    V getVersion(HttpRequest request);
}
