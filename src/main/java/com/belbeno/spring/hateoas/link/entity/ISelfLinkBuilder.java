package com.belbeno.spring.hateoas.link.entity;

public interface ISelfLinkBuilder<T> {
}
