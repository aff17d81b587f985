package com.belbeno.spring.rest.error.response;

public class ErrorResponseBuilderFactory {
}
