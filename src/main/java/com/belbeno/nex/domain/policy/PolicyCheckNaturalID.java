package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * The natural ID of a check of a policy rule: its rule and the check's full name.
 */
public class PolicyCheckNaturalID implements IIdentifier
{
	private static final long serialVersionUID = 1L;

	private final PolicyRuleNaturalID m_policyRuleNaturalID;
	private final String m_checkID;

	public PolicyCheckNaturalID(PolicyRuleNaturalID policyRuleNaturalID, String checkID)
	{
		m_policyRuleNaturalID = policyRuleNaturalID;
		m_checkID = checkID;
	}

	public PolicyRuleNaturalID getPolicyRuleNaturalID()
	{
		return m_policyRuleNaturalID;
	}

	public String getCheckID()
	{
		return m_checkID;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof PolicyCheckNaturalID))
			return false;
		PolicyCheckNaturalID that = (PolicyCheckNaturalID) other;
		return Objects.equals(m_policyRuleNaturalID, that.m_policyRuleNaturalID) && Objects.equals(m_checkID, that.m_checkID);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_policyRuleNaturalID, m_checkID);
	}

	@Override
	public String toString()
	{
		return m_policyRuleNaturalID + "|" + m_checkID;
	}
}
