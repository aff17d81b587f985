package com.belbeno.spring.rest.resource.assembler;

public class RESTResourcesAssembler<T> {
}
