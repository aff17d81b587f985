package com.belbeno.nex.domain.policy;

import com.belbeno.model.identity.IIdentifiable;

/**
 * A CCE item that a policy rule names, as the policy API lists it.
 */
public class PolicyRuleCCE implements IIdentifiable<PolicyRuleCCENaturalID>
{
	private final PolicyRuleCCENaturalID m_id;

	public PolicyRuleCCE(PolicyRuleCCENaturalID id)
	{
		m_id = id;
	}

	@Override
	public PolicyRuleCCENaturalID getID()
	{
		return m_id;
	}
}
