package com.belbeno.assessment.policy.repo;

public class PolicyBenchmarkRepositoryException extends Exception {

    public PolicyBenchmarkRepositoryException(String message) {
        super(message);
    }
}
