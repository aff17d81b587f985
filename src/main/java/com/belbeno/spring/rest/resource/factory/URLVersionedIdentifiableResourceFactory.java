package com.belbeno.spring.rest.resource.factory;

public class URLVersionedIdentifiableResourceFactory<T, U, V, W> {
}
