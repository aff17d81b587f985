package com.belbeno.spring.rest.resource;

public class DiscoverableResourceProvider<T> {
}
