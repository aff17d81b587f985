package com.belbeno.assessment.policy.repositories;

/**
 * Thrown when a resource that is to be created exists already.
 */
public class ExistingResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExistingResourceException(String message) {
        super(message);
    }
}
