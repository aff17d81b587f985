package com.belbeno.assessment.policy.repositories;

public class ExistingResourceException extends Exception {

    public ExistingResourceException(String message) {
        super(message);
    }
}
