package com.belbeno.spring.security;

public class AuthenticationServicesNotAvailableException extends Exception {

    public AuthenticationServicesNotAvailableException(String message) {
        super(message);
    }
}
