package com.belbeno.nexpose.policy;

import org.springframework.stereotype.Repository;

/**
 * The interface repository for all the benchmark functions. This repository
 * references <code>PolicyBenchmark</code>.
 * 
 * 
 */
@Repository
public class PolicyBenchmarkRepository extends BasePolicyBenchmarkRepository
{
    /**
     * Gives the base class this instance as its concrete repository.
     */
    @Override
    protected PolicyBenchmarkRepository self()
    {
        return this;
    }
}
