package com.belbeno.spring.hateoas.resource;

public interface IIdentifiableAssembler<T, U> {
}
