package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.domain.policy.type.PolicyRuleRoleCodeType;
import com.belbeno.nex.system.silo.MultiTenancyScope;

/**
 * A stored rule of a policy as the policy API shows it: its IDs, role, texts, its result (on an
 * asset, where the API asks for one) and how the assets comply with it.
 */
public class IdentifiablePolicyRule implements IIdentifiable<PolicyRuleNaturalID>
{
	private final PolicyRuleNaturalID m_id;
	private final PolicyRuleSurrogateID m_policyRuleSurrogateID;
	private final PolicyRuleRoleCodeType m_role;
	private final String m_title;
	private final String m_description;
	private final String m_rationale;
	private final String m_remediation;
	private PolicyResultType m_status;
	private PolicyAssetAssessment m_assetAssessment;

	public IdentifiablePolicyRule(PolicyRuleNaturalID id, PolicyRuleSurrogateID policyRuleSurrogateID, PolicyRuleRoleCodeType role,
		String title, String description, String rationale, String remediation)
	{
		m_id = id;
		m_policyRuleSurrogateID = policyRuleSurrogateID;
		m_role = role;
		m_title = title;
		m_description = description;
		m_rationale = rationale;
		m_remediation = remediation;
	}

	@Override
	public PolicyRuleNaturalID getID()
	{
		return m_id;
	}

	public PolicyRuleSurrogateID getPolicyRuleSurrogateID()
	{
		return m_policyRuleSurrogateID;
	}

	/**
	 * @return The name of the rule within its policy.
	 */
	public String getName()
	{
		return m_id.getRuleID();
	}

	public MultiTenancyScope getScope()
	{
		return MultiTenancyScope.getMultiTenancyScope(m_id.getPolicyNaturalID().getScope());
	}

	public PolicyRuleRoleCodeType getRole()
	{
		return m_role;
	}

	public String getTitle()
	{
		return m_title;
	}

	public String getDescription()
	{
		return m_description;
	}

	public String getRationale()
	{
		return m_rationale;
	}

	public String getRemediation()
	{
		return m_remediation;
	}

	/**
	 * @return The result of the rule, or {@code null} when it has none.
	 */
	public PolicyResultType getStatus()
	{
		return m_status;
	}

	public void setStatus(PolicyResultType status)
	{
		m_status = status;
	}

	public PolicyAssetAssessment getAssetAssessment()
	{
		return m_assetAssessment;
	}

	public void setAssetAssessment(PolicyAssetAssessment assetAssessment)
	{
		m_assetAssessment = assetAssessment;
	}
}
