package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * The natural ID of a CCE item that a policy rule names: its rule and the item's ID.
 */
public class PolicyRuleCCENaturalID implements IIdentifier
{
	private static final long serialVersionUID = 1L;

	private final PolicyRuleNaturalID m_policyRuleNaturalID;
	private final String m_itemID;

	public PolicyRuleCCENaturalID(PolicyRuleNaturalID policyRuleNaturalID, String itemID)
	{
		m_policyRuleNaturalID = policyRuleNaturalID;
		m_itemID = itemID;
	}

	public PolicyRuleNaturalID getPolicyRuleNaturalID()
	{
		return m_policyRuleNaturalID;
	}

	public String getItemID()
	{
		return m_itemID;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof PolicyRuleCCENaturalID))
			return false;
		PolicyRuleCCENaturalID that = (PolicyRuleCCENaturalID) other;
		return Objects.equals(m_policyRuleNaturalID, that.m_policyRuleNaturalID) && Objects.equals(m_itemID, that.m_itemID);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_policyRuleNaturalID, m_itemID);
	}

	@Override
	public String toString()
	{
		return m_policyRuleNaturalID + "|" + m_itemID;
	}
}
