package com.belbeno.spring.mvc.handler;

import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

/**
 * Serves the static resources of the web application.
 */
public class StaticResourceHandler extends ResourceHttpRequestHandler {
}
