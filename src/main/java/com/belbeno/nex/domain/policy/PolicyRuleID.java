package com.belbeno.nex.domain.policy;

/**
 * The natural ID of a rule of a policy, with the rule's version where it is known.
 */
public class PolicyRuleID extends BasePolicyItemID
{
	private static final long serialVersionUID = 1L;

	private final String m_version;

	public PolicyRuleID(PolicyID policyID, String id)
	{
		this(policyID, id, null);
	}

	public PolicyRuleID(PolicyID policyID, String id, String version)
	{
		super(policyID, id);
		m_version = version;
	}

	public String getVersion()
	{
		return m_version;
	}

	/**
	 * @return The profile that the rule is checked in: the name of its policy.
	 */
	public String getProfile()
	{
		return getPolicyID() == null ? null : getPolicyID().getID();
	}
}
