package com.belbeno.spring.mvc.request;

import org.springframework.http.server.ServletServerHttpRequest;

/**
 * Gives the request that the current thread serves.
 */
public interface IServerHttpRequestProvider {

    /**
     * @return the current request, or null outside of a request
     */
    ServletServerHttpRequest getRequest();
}
