package com.belbeno.nex.domain.policy;

import com.belbeno.model.identity.IIdentifiable;

/**
 * A check of a policy rule, as the policy API names it.
 */
public class PolicyCheck implements IIdentifiable<PolicyCheckNaturalID>
{
	private final PolicyCheckNaturalID m_id;

	public PolicyCheck(PolicyCheckNaturalID id)
	{
		m_id = id;
	}

	@Override
	public PolicyCheckNaturalID getID()
	{
		return m_id;
	}
}
