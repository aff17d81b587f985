package com.belbeno.spring.hateoas.resource;

public class ComposedResource<T> {
}
