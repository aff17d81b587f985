package com.belbeno.spring.rest.controller;

/**
 * Base of the REST controllers whose resources are not versioned.
 */
public abstract class RESTController {
}
