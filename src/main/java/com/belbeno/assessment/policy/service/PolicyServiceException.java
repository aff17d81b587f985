package com.belbeno.assessment.policy.service;

public class PolicyServiceException extends Exception {

    public PolicyServiceException(String message) {
        super(message);
    }
}
