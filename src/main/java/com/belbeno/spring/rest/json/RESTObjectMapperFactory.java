package com.belbeno.spring.rest.json;

public class RESTObjectMapperFactory<T, U> {
}
