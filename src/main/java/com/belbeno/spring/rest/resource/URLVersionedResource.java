package com.belbeno.spring.rest.resource;

public class URLVersionedResource<T, U> {
}
