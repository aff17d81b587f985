package com.belbeno.spring.rest.error;

public class RESTException extends Exception {

    public RESTException(String message) {
        super(message);
    }
}
