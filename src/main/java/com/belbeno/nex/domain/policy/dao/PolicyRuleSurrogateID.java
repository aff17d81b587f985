package com.belbeno.nex.domain.policy.dao;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The surrogate (database) ID of a rule of a policy.
 */
public class PolicyRuleSurrogateID extends TypeSafeLongID
{
	public PolicyRuleSurrogateID(Long id)
	{
		super(id);
	}
}
