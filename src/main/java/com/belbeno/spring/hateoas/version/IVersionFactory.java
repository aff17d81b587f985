package com.belbeno.spring.hateoas.version;

public interface IVersionFactory<T> {
}
