package com.belbeno.nex.domain.policy.dao;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The surrogate (database) ID of a group of a policy.
 */
public class PolicyGroupSurrogateID extends TypeSafeLongID
{
	public PolicyGroupSurrogateID(Long id)
	{
		super(id);
	}
}
