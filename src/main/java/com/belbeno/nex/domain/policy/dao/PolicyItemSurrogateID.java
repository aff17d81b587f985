package com.belbeno.nex.domain.policy.dao;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The surrogate (database) ID of an item (group or rule) of a policy.
 */
public class PolicyItemSurrogateID extends TypeSafeLongID
{
	public PolicyItemSurrogateID(Long id)
	{
		super(id);
	}
}
