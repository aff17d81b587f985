package com.belbeno.nex.domain.policy;

/**
 * The natural ID of a group of a policy.
 */
public class PolicyGroupID extends BasePolicyItemID
{
	private static final long serialVersionUID = 1L;

	public PolicyGroupID(PolicyID policyID, String id)
	{
		super(policyID, id);
	}
}
