package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * The natural ID of a group of a policy, as the policy API names it: its policy and its name.
 */
public class PolicyGroupNaturalID implements IIdentifier
{
	private static final long serialVersionUID = 1L;

	private final PolicyNaturalID m_policyNaturalID;
	private final String m_name;

	public PolicyGroupNaturalID(PolicyNaturalID policyNaturalID, String name)
	{
		m_policyNaturalID = policyNaturalID;
		m_name = name;
	}

	public PolicyNaturalID getPolicyNaturalID()
	{
		return m_policyNaturalID;
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof PolicyGroupNaturalID))
			return false;
		PolicyGroupNaturalID that = (PolicyGroupNaturalID) other;
		return Objects.equals(m_policyNaturalID, that.m_policyNaturalID) && Objects.equals(m_name, that.m_name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_policyNaturalID, m_name);
	}

	@Override
	public String toString()
	{
		return m_policyNaturalID + "|" + m_name;
	}
}
