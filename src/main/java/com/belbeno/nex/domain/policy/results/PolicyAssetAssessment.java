package com.belbeno.nex.domain.policy.results;

import com.belbeno.nex.domain.policy.type.PolicyResultType;

/**
 * The compliance of assets with a policy, group or rule: how many passed, failed or were not
 * applicable, their overall result, and the compliance (the share that passed) with its change
 * since the last assessment.
 */
public class PolicyAssetAssessment extends PolicyRuleAssessment
{
	private final PolicyResultType m_complianceStatus;

	public PolicyAssetAssessment(int passed, int failed, int notApplicable, PolicyResultType complianceStatus, Double complianceValue,
		Double complianceTrend)
	{
		super(passed, failed, notApplicable, complianceValue, complianceTrend);
		m_complianceStatus = complianceStatus;
	}

	/**
	 * @return The overall result.
	 */
	public PolicyResultType getComplianceStatus()
	{
		return m_complianceStatus;
	}
}
