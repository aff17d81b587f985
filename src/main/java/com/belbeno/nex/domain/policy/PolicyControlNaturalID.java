package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * The natural ID of a control (a CCE platform control) of a policy rule: its rule and the control's name.
 */
public class PolicyControlNaturalID implements IIdentifier
{
	private static final long serialVersionUID = 1L;

	private final PolicyRuleNaturalID m_policyRuleNaturalID;
	private final String m_controlName;

	public PolicyControlNaturalID(PolicyRuleNaturalID policyRuleNaturalID, String controlName)
	{
		m_policyRuleNaturalID = policyRuleNaturalID;
		m_controlName = controlName;
	}

	public PolicyRuleNaturalID getPolicyRuleNaturalID()
	{
		return m_policyRuleNaturalID;
	}

	public String getControlName()
	{
		return m_controlName;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof PolicyControlNaturalID))
			return false;
		PolicyControlNaturalID that = (PolicyControlNaturalID) other;
		return Objects.equals(m_policyRuleNaturalID, that.m_policyRuleNaturalID) && Objects.equals(m_controlName, that.m_controlName);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_policyRuleNaturalID, m_controlName);
	}

	@Override
	public String toString()
	{
		return m_policyRuleNaturalID + "|" + m_controlName;
	}
}
