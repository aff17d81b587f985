package com.belbeno.spring.rest.web;

import org.springframework.data.web.HateoasSortHandlerMethodArgumentResolver;

/**
 * Reads the sort of a REST request from its {@code sort} parameters, and writes it into links.
 */
public class RESTSortHandlerMethodArgumentResolver extends HateoasSortHandlerMethodArgumentResolver {
}
