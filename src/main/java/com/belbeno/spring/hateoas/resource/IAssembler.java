package com.belbeno.spring.hateoas.resource;

public interface IAssembler<T> {
}
