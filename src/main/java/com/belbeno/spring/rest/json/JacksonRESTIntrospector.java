package com.belbeno.spring.rest.json;

public class JacksonRESTIntrospector {
}
