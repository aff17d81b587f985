package com.belbeno.spring.hateoas.version;

public class SupportedVersionRange<T> {
}
