package com.belbeno.spring.hateoas.version;

public interface IVersion<T> {
}
