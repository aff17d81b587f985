package com.belbeno.assessment.policy.repo;

/**
 * Thrown when the policy benchmark repository cannot read or write a benchmark.
 */
public class PolicyBenchmarkRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public PolicyBenchmarkRepositoryException(String message) {
        super(message);
    }

    public PolicyBenchmarkRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public PolicyBenchmarkRepositoryException(Throwable cause) {
        super(cause);
    }
}
