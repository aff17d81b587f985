package com.belbeno.nex.domain.policy.dao;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The surrogate (database) ID of a policy.
 */
public class PolicySurrogateID extends TypeSafeLongID
{
	public PolicySurrogateID(Long id)
	{
		super(id);
	}
}
