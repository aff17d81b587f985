package com.belbeno.nexpose.policy;

import org.springframework.stereotype.Repository;

/**
 * The interface repository for all the benchmark functions. This repository
 * references <code>PolicyBenchmark</code>.
 *
 *
 */
@Repository
public class GlobalPolicyBenchmarkRepository extends BasePolicyBenchmarkRepository
{

    /**
     * Gives the base class this instance as its concrete repository.
     */
    @Override
    protected BasePolicyBenchmarkRepository self()
    {
        return this;
    }

}
