package com.belbeno.assessment.policy.repositories;

/**
 * Thrown when a resource that is to be changed does not exist.
 */
public class MissingResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MissingResourceException(String message) {
        super(message);
    }
}
