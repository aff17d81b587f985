package com.belbeno.assessment.policy.repositories;

public class ImmutableResourceException extends Exception {

    public ImmutableResourceException(String message) {
        super(message);
    }
}
