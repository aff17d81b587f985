package com.belbeno.nexpose.policy.importer;

/**
 * Thrown when a policy benchmark cannot be synchronized.
 */
public class PolicyBenchmarkSynchronizerException extends Exception
{
    /**
     * This is a checked exception, so each caller must handle a benchmark that cannot be
     * synchronized.
     */
    public PolicyBenchmarkSynchronizerException()
    {
        super();
    }

    public PolicyBenchmarkSynchronizerException(String message)
    {
        super(message);
    }
}
