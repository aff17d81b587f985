package com.belbeno.assessment.policy.repositories;

public class MissingResourceException extends Exception {

    public MissingResourceException(String message) {
        super(message);
    }
}
