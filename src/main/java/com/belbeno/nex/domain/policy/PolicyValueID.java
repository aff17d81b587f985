package com.belbeno.nex.domain.policy;

/**
 * The natural ID of a value of a policy.
 */
public class PolicyValueID extends BasePolicyItemID
{
	private static final long serialVersionUID = 1L;

	public PolicyValueID(PolicyID policyID, String id)
	{
		super(policyID, id);
	}
}
