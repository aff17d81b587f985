package com.belbeno.spring.hateoas.resource;

import org.springframework.hateoas.ResourceSupport;

/**
 * A resource that holds links only.
 */
public class Links extends ResourceSupport {
}
