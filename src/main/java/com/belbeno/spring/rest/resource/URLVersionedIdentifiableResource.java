package com.belbeno.spring.rest.resource;

public class URLVersionedIdentifiableResource<T, U, V> {
}
