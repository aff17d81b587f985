package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;
import com.belbeno.nex.domain.policy.results.PolicyRuleAssessment;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.system.silo.MultiTenancyScope;

/**
 * A stored policy as the policy API shows it: its IDs, scope, category and texts, and how the
 * assets and the policy's rules comply with it. A policy that a newer version replaced names the
 * replacement; one that was not replaced names itself.
 */
public class IdentifiablePolicy implements IIdentifiable<PolicyNaturalID>, IPolicyMetadata
{
	private final PolicyNaturalID m_id;
	private final PolicySurrogateID m_policySurrogateID;
	private PolicySurrogateID m_replacementPolicyID;
	private final PolicyCategory m_category;
	private final String m_title;
	private final String m_description;
	private final String m_version;
	private PolicyResultType m_status;
	private PolicyAssetAssessment m_assetAssessment;
	private PolicyRuleAssessment m_rulesAssessment;

	public IdentifiablePolicy(PolicyNaturalID id, PolicySurrogateID policySurrogateID, PolicySurrogateID replacementPolicyID,
		PolicyCategory category, String title, String description, String version)
	{
		m_id = id;
		m_policySurrogateID = policySurrogateID;
		m_replacementPolicyID = replacementPolicyID == null ? policySurrogateID : replacementPolicyID;
		m_category = category;
		m_title = title;
		m_description = description;
		m_version = version;
	}

	@Override
	public PolicyNaturalID getID()
	{
		return m_id;
	}

	@Override
	public PolicySurrogateID getPolicySurrogateID()
	{
		return m_policySurrogateID;
	}

	public PolicySurrogateID getReplacementPolicyID()
	{
		return m_replacementPolicyID;
	}

	/**
	 * @param replacementPolicyID The policy that replaces this one, or {@code null} for none.
	 */
	public void setReplacementPolicyID(PolicySurrogateID replacementPolicyID)
	{
		m_replacementPolicyID = replacementPolicyID == null ? m_policySurrogateID : replacementPolicyID;
	}

	public MultiTenancyScope getScope()
	{
		return MultiTenancyScope.getMultiTenancyScope(m_id.getScope());
	}

	public PolicyCategory getCategory()
	{
		return m_category;
	}

	@Override
	public String getTitle()
	{
		return m_title;
	}

	public String getDescription()
	{
		return m_description;
	}

	@Override
	public String getVersion()
	{
		return m_version;
	}

	/**
	 * @return The result of the policy on the assets, or {@code null} when none was assessed.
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

	public PolicyRuleAssessment getRulesAssessment()
	{
		return m_rulesAssessment;
	}

	public void setRulesAssessment(PolicyRuleAssessment rulesAssessment)
	{
		m_rulesAssessment = rulesAssessment;
	}
}
