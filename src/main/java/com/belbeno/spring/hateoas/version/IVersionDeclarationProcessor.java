package com.belbeno.spring.hateoas.version;

public interface IVersionDeclarationProcessor<T> {
}
