package com.belbeno.assessment.policy.repositories;

/**
 * Thrown when a built-in resource is to be changed or removed.
 */
public class ImmutableResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImmutableResourceException(String message) {
        super(message);
    }
}
