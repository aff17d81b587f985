package com.belbeno.spring.rest.web;

import org.springframework.data.web.HateoasPageableHandlerMethodArgumentResolver;

/**
 * Reads the page of a REST request from its {@code page} and {@code size} parameters, counting
 * pages from zero, and writes it into links.
 */
public class RESTPageableHandlerMethodArgumentResolver extends HateoasPageableHandlerMethodArgumentResolver {

    public RESTPageableHandlerMethodArgumentResolver(RESTSortHandlerMethodArgumentResolver sortResolver) {
        super(sortResolver);
    }
}
