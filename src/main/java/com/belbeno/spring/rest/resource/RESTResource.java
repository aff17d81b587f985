package com.belbeno.spring.rest.resource;

public class RESTResource<T> {
}
