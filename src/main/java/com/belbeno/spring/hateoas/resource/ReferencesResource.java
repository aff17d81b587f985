package com.belbeno.spring.hateoas.resource;

public class ReferencesResource<T> {
}
