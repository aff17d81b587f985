package com.belbeno.spring.rest.error.resource;

public class ErrorResource {
}
