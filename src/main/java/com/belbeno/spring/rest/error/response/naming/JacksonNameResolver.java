package com.belbeno.spring.rest.error.response.naming;

public class JacksonNameResolver {
}
