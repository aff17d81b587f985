package com.belbeno.spring.rest.error;

public class RESTExceptionHandler {
}
