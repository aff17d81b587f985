package com.belbeno.spring.hateoas.resource;

public class ReferenceResource<T> {
}
