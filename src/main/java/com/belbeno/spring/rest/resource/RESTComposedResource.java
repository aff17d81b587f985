package com.belbeno.spring.rest.resource;

public class RESTComposedResource<T> {
}
