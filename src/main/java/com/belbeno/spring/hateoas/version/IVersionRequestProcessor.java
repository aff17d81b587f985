package com.belbeno.spring.hateoas.version;

public interface IVersionRequestProcessor<T> {
}
