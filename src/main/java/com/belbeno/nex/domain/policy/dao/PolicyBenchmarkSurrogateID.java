package com.belbeno.nex.domain.policy.dao;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The surrogate (database) ID of a policy benchmark.
 */
public class PolicyBenchmarkSurrogateID extends TypeSafeLongID
{
	public PolicyBenchmarkSurrogateID(Long id)
	{
		super(id);
	}
}
