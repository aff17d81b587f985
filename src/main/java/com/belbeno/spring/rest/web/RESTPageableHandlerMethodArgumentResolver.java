package com.belbeno.spring.rest.web;

public class RESTPageableHandlerMethodArgumentResolver {
}
